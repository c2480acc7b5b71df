/*
 * Exercises the NIMClient singleton end to end against the shared TestServers, calling init,
 * connect, pulish and disconnect as an app would. The second argument of config chooses the mode:
 * 0 logs in over MQTT and 1 over HTTP. A Recorder collects the login statuses, which the tests
 * read as 10 logged in, 11 failed and 20 disconnected, along with send outcomes as "id:true" or
 * "id:false" and the contents of arrived documents. Because NIMLogicManager is a singleton with
 * static state, each test resets the local version first. Afterwards it restores the keep-alive
 * timeout, disconnects and waits until its MQTT client id leaves the broker.
 */
package cn.xiaoneng.network;

import static cn.xiaoneng.TestServers.await;
import static cn.xiaoneng.network.IMFixtures.config;
import static cn.xiaoneng.network.IMFixtures.document;
import static cn.xiaoneng.network.IMFixtures.postDocument;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.xiaoneng.TestServers;
import cn.xiaoneng.network.IMFixtures.Recorder;
import cn.xiaoneng.network.config.NIMClientConfig;
import cn.xiaoneng.network.netcore.NIMLogicManager;
import cn.xiaoneng.stubs.StubServers;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** NIMClient's calls against the broker and the IM server stand-in, called as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class NIMClientTest {

    private StubServers stubs;
    /**
     * The singleton is shared by every test, which is why tearDown must disconnect it.
     */
    private final NIMClient client = NIMClient.getInstance();
    private final Recorder recorder = new Recorder();
    /**
     * Set by login and read by awaitLinkClosed.
     */
    private String clientId;

    @Before
    public void setUp() throws Exception {
        stubs = TestServers.get();
        // The static version survives from test to test; a value left over by an earlier test
        // would change this test's version checks.
        NIMLogicManager.localMaxVersion = 0;
    }

    @After
    public void tearDown() throws Exception {
        // Puts back the 90 s default, since some tests lower it to 1000 ms.
        NIMLogicManager.getInstance().kalive_timeout = 90 * 1000;
        client.disconnect();
        awaitLinkClosed();
    }

    /**
     * Searches the Android log output that Robolectric captures under the tag for any entry
     * containing the text.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    private void awaitLinkClosed() throws Exception {
        // If login never ran, clientId is null, equals gives false for every client, and the wait
        // passes at once.
        await("the MQTT link closed", 5000,
                () -> stubs.broker.listConnectedClients().stream().noneMatch(c -> c.getClientID().equals(clientId)));
    }

    /**
     * Waits until the status appears among those recorded; the callers then assert the full list
     * themselves.
     */
    private void login(NIMClientConfig config, Recorder recorder, int status) throws Exception {
        clientId = config.get_mqtt_clientId();
        client.init(config, recorder);
        client.connect();
        await("login status " + status, 15000, () -> recorder.statuses.contains(status));
    }

    @Test
    public void logsInOverMqtt() throws Exception {
        long start = System.currentTimeMillis();
        // Mode 0; the broker check below shows the MQTT client id is "nim-" followed by the user.
        login(config("n1", 0), recorder, 10);
        assertTrue(System.currentTimeMillis() - start < 5000); // connect returned at the login
        assertEquals(List.of(10), recorder.statuses);
        assertTrue(stubs.broker.listConnectedClients().stream().anyMatch(c -> c.getClientID().equals("nim-n1")));
    }

    @Test
    public void logsInOverHttpAndFailsWhenHttpIsDown() throws Exception {
        // Mode 1: the first login reaches the HTTP side; the second uses a config whose HTTP
        // server is down and must report only 11.
        login(config("n2", 1), recorder, 10);
        assertEquals(List.of(10), recorder.statuses);
        client.disconnect();

        Recorder failed = new Recorder();
        // A fresh Recorder keeps the earlier login's statuses out of this assertion.
        login(IMFixtures.httpDown("n2-down", 1), failed, 11);
        assertEquals(List.of(11), failed.statuses);
    }

    @Test
    public void fallsBackToHttpWhenTheBrokerIsUnreachable() throws Exception {
        NIMClientConfig config = config("n3", 0);
        // Nothing listens on the fresh port, so the MQTT link cannot form. The 1 s keep-alive
        // makes the HTTP keep-alive show within the 5 s wait below.
        config.set_mqtt_brokerUrl("tcp://127.0.0.1:" + TestServers.freePort());
        NIMLogicManager.getInstance().kalive_timeout = 1000;
        // Login still reports 10, because it falls back to HTTP.
        login(config, recorder, 10);

        // Ten sends, one at a time, each waiting for its true receipt before the next, so the
        // receipts come over the HTTP path.
        for (int i = 0; i < 10; i++) {
            String id = "m3-" + i;
            client.pulish(document(id, "n3-peer", "over http " + i));
            await("the receipt of " + id, 2000, () -> recorder.sendStatuses.contains(id + ":true"));
        }
        assertTrue(IMFixtures.pull("n3-peer").contains("over http 9"));
        // the failed long connection took the heartbeat off; the HTTP login schedules it again
        await("a keep-alive over HTTP", 5000, () -> logged("IMCC-kalive", "短连接 发送kalive"));
    }

    @Test
    public void longConnectionComesBackOnceTheBrokerIsUp() throws Exception {
        // Nothing listens on this port yet, so login succeeds over HTTP with mqttConnectionSuccess
        // still false.
        int brokerPort = TestServers.freePort();
        NIMClientConfig config = config("n10", 0);
        config.set_mqtt_brokerUrl("tcp://127.0.0.1:" + brokerPort);
        login(config, recorder, 10);
        assertFalse(NIMLogicManager.getInstance().mqttConnectionSuccess);

        // Brings a broker up on the port the config already names, with IM and route servers of
        // its own on a further free port.
        StubServers late = new StubServers("127.0.0.1", brokerPort, TestServers.freePort());
        try {
            Thread.sleep(5000); // a restore is tried at most once per 5 s
            // This send is made while the long connection is still down; the test then waits for
            // mqttConnectionSuccess to turn true.
            client.pulish(document("m10a", "n10-peer", "while restoring"));
            await("the long connection back", 15000, () -> NIMLogicManager.getInstance().mqttConnectionSuccess);

            client.pulish(document("m10b", "n10-peer", "over mqtt"));
            await("the receipt", 2000, () -> recorder.sendStatuses.contains("m10b:true"));
            // Pulls from the late servers, because documents are kept per server instance.
            assertTrue(IMFixtures.pull(late, "n10-peer").contains("over mqtt"));
            client.disconnect();
            // Waits on the late broker, which is the one this link used; tearDown's later check on
            // the shared broker then passes at once.
            await("the MQTT link closed", 5000, () -> late.broker.listConnectedClients().stream()
                    .noneMatch(c -> c.getClientID().equals("nim-n10")));
        } finally {
            // Stops all three late servers even when a wait fails, so their ports and threads do
            // not outlive the test.
            late.im.stop();
            late.route.stop();
            late.broker.stopServer();
        }
    }

    @Test
    public void sentDocumentIsReceiptedOverMqtt() throws Exception {
        login(config("n4", 0), recorder, 10);

        client.pulish(document("m4", "n4-peer", "hello"));
        await("the receipt", 5000, () -> recorder.sendStatuses.contains("m4:true"));
    }

    @Test
    public void documentFromAnotherUserArrivesOverMqtt() throws Exception {
        login(config("n5", 0), recorder, 10);

        // The peer sends to n5, and the server pushes the document to n5's live session.
        postDocument("n5-peer", "n5", "m5", "pushed");
        await("the document", 5000, () -> recorder.arrived.contains("pushed"));
    }

    @Test
    public void documentsMissedWhileOfflineArePulledOnReconnect() throws Exception {
        login(config("n6", 0), recorder, 10);
        postDocument("n6-peer", "n6", "m6a", "first");
        await("the first document", 5000, () -> recorder.arrived.contains("first"));
        // The first document proves the link works; the next two are stored while n6 is offline.
        client.disconnect();
        awaitLinkClosed();

        postDocument("n6-peer", "n6", "m6b", "second");
        postDocument("n6-peer", "n6", "m6c", "third");
        Recorder back = new Recorder();
        // A new Recorder, so only what arrives after the relogin is counted.
        login(config("n6", 0), back, 10);

        await("the missed documents", 5000, () -> back.arrived.size() >= 2);
        // The extra second lets any duplicate or a re-sent "first" show up before the exact list
        // is asserted.
        Thread.sleep(1000);
        assertEquals(List.of("second", "third"), back.arrived);
    }

    @Test
    public void httpModePollsForNewDocuments() throws Exception {
        // Mode 1 has no pushes, so the documents can only arrive by polling; 20 s leaves room for
        // the polling interval.
        login(config("n6h", 1), recorder, 10);

        postDocument("n6h-peer", "n6h", "m6h1", "one");
        postDocument("n6h-peer", "n6h", "m6h2", "two");
        await("the polled documents", 20000, () -> recorder.arrived.size() >= 2);
        Thread.sleep(1000);
        assertEquals(List.of("one", "two"), recorder.arrived);
    }

    @Test
    public void documentWithoutReceiptFailsAfterThirtySeconds() throws Exception {
        login(config("n7", 0), recorder, 10);
        // With the IM server stopped after login, no receipt can come back; finally restarts it
        // for the later tests.
        stubs.im.stop();
        try {
            long start = System.currentTimeMillis();
            client.pulish(document("m7", "n7-peer", "lost"));
            await("the failure", 45000, () -> recorder.sendStatuses.contains("m7:false"));
            // The failure must come no sooner than 30 s after the send, and no success may come at
            // all.
            assertTrue(System.currentTimeMillis() - start >= 30000);
            assertFalse(recorder.sendStatuses.contains("m7:true"));
        } finally {
            stubs.startIM();
        }
    }

    @Test
    public void keepAliveIsAnsweredOverMqtt() throws Exception {
        // A 1 s timeout makes a keep-alive go out within the 5 s wait; the answer is detected by
        // its log line.
        NIMLogicManager.getInstance().kalive_timeout = 1000;
        login(config("n8", 0), recorder, 10);
        await("a keep-alive answer", 5000, () -> logged("IMCC-长连接", "kalive成功"));
    }

    @Test
    public void initWhileLoggedInReusesTheManagerAndDisconnectClosesTheLink() throws Exception {
        login(config("n9", 0), recorder, 10);

        Recorder again = new Recorder();
        // A second init with a new Recorder while logged in: connect returns within 1 s and
        // reports 10 at once, so no new login is made.
        client.init(config("n9", 0), again);
        long start = System.currentTimeMillis();
        client.connect();
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals(List.of(10), again.statuses);

        // disconnect reports 20 before it returns, as the assertion right after it shows.
        client.disconnect();
        assertEquals(List.of(10, 20), again.statuses);
        awaitLinkClosed();
        client.connect(); // no manager after disconnect: nothing to connect
        assertEquals(List.of(10, 20), again.statuses);
    }
}
