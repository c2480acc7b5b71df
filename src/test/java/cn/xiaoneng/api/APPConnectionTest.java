/*
 * Tests the app connection calls against the shared broker and route server. Each connection goes
 * through open, so tearDown disconnects whatever a test left open. Listener callbacks fill
 * Recorder lists, which the tests poll with TestServers.await. The status sequences asserted here
 * show 1 for connecting, 2 for connected and 0 for disconnected.
 */
package cn.xiaoneng.api;

import static cn.xiaoneng.TestServers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.xiaoneng.TestServers;
import cn.xiaoneng.stubs.StubServers;

import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** cn.xiaoneng.api's calls against the broker and the route server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class APPConnectionTest {

    /**
     * The lists allow concurrent writes because the callbacks arrive on the client's own threads
     * while the test thread reads them.
     */
    static class Recorder implements IAPPListener {
        final List<Integer> statuses = new CopyOnWriteArrayList<>();
        final List<String> published = new CopyOnWriteArrayList<>();
        final List<String> acks = new CopyOnWriteArrayList<>();
        final List<String> failed = new CopyOnWriteArrayList<>();

        @Override
        public void onConnectStatus(int status) {
            statuses.add(status);
        }

        @Override
        public void onPublish(String message) {
            published.add(message);
        }

        @Override
        public void onPublishACK(boolean success, String message) {
            (success ? acks : failed).add(message);
        }
    }

    private StubServers stubs;
    /**
     * A test that disconnects connections itself removes them from this list, so tearDown does not
     * disconnect them a second time.
     */
    private final List<IAPPConnection> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        stubs = TestServers.get();
    }

    @After
    public void tearDown() {
        for (IAPPConnection app : opened)
            app.disconnect();
    }

    private String address() {
        // The path "/demo" is appended to the broker URL for every connection.
        return stubs.brokerUrl + "/demo";
    }

    private IAPPConnection open(IAPPConnection app) {
        opened.add(app);
        app.connect();
        return app;
    }

    private IAPPConnection connected(String appid, String userid, String clientid, String target, Recorder recorder) throws Exception {
        IAPPConnection app = open(APPConnectionFactory.createAppConnection(appid, userid, clientid, address(), target, "", recorder));
        // Waits up to 10 seconds for status 2; a slower connect fails the test.
        await(userid + " connected", 10000, () -> app.getConnectStatus() == 2);
        return app;
    }

    @Test
    public void connectsInBothFactoryForms() throws Exception {
        Recorder first = new Recorder(), second = new Recorder();
        // The six-argument form has no appid, and the server assigns the session id. The
        // seven-argument form passes "s-given", which the connection keeps.
        IAPPConnection withoutAppid = open(APPConnectionFactory.createAppConnection("u1", "c1", address(), "", "", first));
        IAPPConnection withAppid = open(APPConnectionFactory.createAppConnection("app1", "u1", "c1", address(), "", "s-given", second));

        await("both apps connected", 10000, () -> withoutAppid.getConnectStatus() == 2 && withAppid.getConnectStatus() == 2);
        // Asserts the exact sequence, so a repeated status would fail here.
        assertEquals(List.of(1, 2), first.statuses);
        assertEquals(List.of(1, 2), second.statuses);
        assertFalse(withoutAppid.getSessionid().isEmpty());
        assertEquals("s-given", withAppid.getSessionid());
    }

    @Test
    public void staysInertWithoutRequiredArguments() throws Exception {
        Recorder recorder = new Recorder();
        // Each one lacks a single requirement: an empty userid, an empty clientid, an empty
        // address, or a null listener.
        List<IAPPConnection> inert = List.of(
                APPConnectionFactory.createAppConnection("", "c2", address(), "", "", recorder),
                APPConnectionFactory.createAppConnection("u2", "", address(), "", "", recorder),
                APPConnectionFactory.createAppConnection("u2", "c2", "", "", "", recorder),
                APPConnectionFactory.createAppConnection("u2", "c2", address(), "", "", null));
        for (IAPPConnection app : inert) {
            app.connect();
            app.publishWithACK("ignored");
            app.disconnect();
            // The status stays 0 even after connect, publish and disconnect.
            assertEquals(0, app.getConnectStatus());
        }
        // The half-second pause gives any late callback time to arrive before the recorder and the
        // broker's client list are checked.
        Thread.sleep(500);
        assertTrue(recorder.statuses.isEmpty());
        assertFalse(stubs.broker.listConnectedClients().stream().anyMatch(c -> c.getClientID().equals("c2")));
    }

    @Test
    public void publishWithAckReachesTheRouteServer() throws Exception {
        Recorder recorder = new Recorder();
        IAPPConnection app = connected("app3", "u3", "c3", "", recorder);

        // A blank text gets no success ack, while "hello" does.
        app.publishWithACK(" ");
        app.publishWithACK("hello");

        await("the ack", 5000, () -> recorder.acks.contains("hello"));
        assertFalse(recorder.acks.contains(" "));
        // with no target user the route server relays the text back to its sender
        await("the relayed text", 5000, () -> recorder.published.contains("hello"));
    }

    @Test
    public void twoAppsOnOneLinkReachEachOther() throws Exception {
        Recorder a = new Recorder(), b = new Recorder();
        // Both apps share client id "c4" and target each other, so they run over one broker link.
        IAPPConnection appA = connected("app4a", "u4a", "c4", "u4b", a);
        IAPPConnection appB = connected("app4b", "u4b", "c4", "u4a", b);

        appA.publishWithACK("from A");
        await("A's text at B", 5000, () -> b.published.contains("from A"));
        appB.publishWithACK("from B");
        await("B's text at A", 5000, () -> a.published.contains("from B"));

        // Each app received only the other's text and never its own.
        assertEquals(List.of("from B"), a.published);
        assertEquals(List.of("from A"), b.published);
    }

    @Test
    public void messageOnPeerWillTopicMakesTheAppRequestAgain() throws Exception {
        Recorder recorder = new Recorder();
        connected("app5", "u5", "c5", "", recorder);

        MqttClient probe = TestServers.probe();
        // A "{}" published on the route server's will topic by a third client makes the app go
        // through connecting and connected again: 1, 2, 1, 2.
        probe.publish(stubs.route.willTopic(), "{}".getBytes(), 0, false);
        probe.disconnect();

        await("a second round", 5000, () -> recorder.statuses.equals(List.of(1, 2, 1, 2)));
    }

    /**
     * Adds up the CPU time of every live thread whose name starts with "hawtdispatch".
     */
    private static long dispatchCpuNanos() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long sum = 0;
        for (ThreadInfo thread : threads.getThreadInfo(threads.getAllThreadIds()))
            if (thread != null && thread.getThreadName().startsWith("hawtdispatch"))
                sum += threads.getThreadCpuTime(thread.getThreadId());
        return sum;
    }

    @Test
    public void droppedLinkConnectsAgainAndRequestsOnlyOnceItIsBack() throws Exception {
        Recorder recorder = new Recorder();
        IAPPConnection app = connected("app9", "u9", "c9", "", recorder);

        // After the broker drops "c9" there is a one-second settle, and the next two seconds may
        // use at most 0.5 seconds of dispatch CPU.
        stubs.broker.disconnectClient("c9");
        Thread.sleep(1000);
        long busy = dispatchCpuNanos();
        Thread.sleep(2000);
        // the dropped link's closed socket keeps no dispatch thread busy while it is down
        assertTrue(dispatchCpuNanos() - busy < 500_000_000L);
        // Up to 30 seconds for a status beyond the first two and for connected again.
        await("the app connected again", 30000, () -> recorder.statuses.size() > 2 && app.getConnectStatus() == 2);
        // no requestServer went out on the dropped link
        assertEquals(List.of(), recorder.failed);
        app.publishWithACK("after the drop");
        await("the relayed text", 5000, () -> recorder.published.contains("after the drop"));
    }

    /**
     * Records, on the shared broker, the client id of each connect and the topic filter of each
     * unsubscribe. onSessionLoopError is overridden with nothing, so session errors are ignored.
     */
    static class BrokerEvents extends AbstractInterceptHandler {
        final List<String> unsubscribed = new CopyOnWriteArrayList<>();
        final List<String> connects = new CopyOnWriteArrayList<>();

        @Override
        public String getID() {
            return "test-events";
        }

        @Override
        public void onConnect(InterceptConnectMessage msg) {
            connects.add(msg.getClientID());
        }

        @Override
        public void onUnsubscribe(InterceptUnsubscribeMessage msg) {
            unsubscribed.add(msg.getTopicFilter());
        }

        @Override
        public void onSessionLoopError(Throwable error) {
        }
    }

    @Test
    public void disconnectReleasesUnsharedTopicsThenTheLink() throws Exception {
        BrokerEvents events = new BrokerEvents();
        // The handler is removed in the finally block, so later tests on the shared broker do not
        // feed it.
        stubs.broker.addInterceptHandler(events);
        List<String> wills = new CopyOnWriteArrayList<>();
        MqttClient probe = TestServers.probe();
        // The probe sees what is published on the will topic of link "c6".
        probe.subscribe("S/WILL/c6", (topic, message) -> wills.add(new String(message.getPayload())));
        try {
            IAPPConnection x = connected("app6x", "u6x", "c6", "", new Recorder());
            IAPPConnection y = connected("app6y", "u6y", "c6", "", new Recorder());

            // While y still uses the link, x's disconnect releases only its own "C/APP/app6x"
            // topic and not the will topic.
            x.disconnect();
            await("x's app topic released", 5000, () -> events.unsubscribed.contains("C/APP/app6x"));
            assertFalse(events.unsubscribed.contains(stubs.route.willTopic()));

            y.disconnect();
            // Both are already disconnected, so tearDown must not disconnect them again.
            opened.removeAll(List.of(x, y));
            // The last disconnect publishes "{}" on the will topic once, closes client "c6" and
            // then unsubscribes the will topic.
            await("the link's will", 5000, () -> wills.equals(List.of("{}")));
            await("the link closed", 5000,
                    () -> stubs.broker.listConnectedClients().stream().noneMatch(c -> c.getClientID().equals("c6")));
            assertTrue(events.unsubscribed.contains(stubs.route.willTopic()));

            // Connects for "c6" are counted first, so the new connection has to add exactly one,
            // which shows a fresh link was opened.
            long connects = events.connects.stream().filter("c6"::equals).count();
            Recorder again = new Recorder();
            connected("app6z", "u6z", "c6", "", again);
            assertEquals(List.of(1, 2), again.statuses);
            assertEquals(connects + 1, events.connects.stream().filter("c6"::equals).count());
        } finally {
            probe.disconnect();
            stubs.broker.removeInterceptHandler(events);
        }
    }

    @Test
    public void unreachableBrokerIsReportedDisconnectedAfterTheAttemptWindow() throws Exception {
        Recorder recorder = new Recorder();
        // freePort returns a port with nothing listening, so every connect attempt fails.
        IAPPConnection app = open(APPConnectionFactory.createAppConnection("u7", "c7",
                "tcp://127.0.0.1:" + TestServers.freePort() + "/demo", "", "", recorder));
        long start = System.currentTimeMillis();

        // Status 1 must come within 2 seconds, then 0 within 30 seconds, and no sooner than 19
        // seconds after the start.
        await("connecting", 2000, () -> recorder.statuses.equals(List.of(1)));
        await("disconnected", 30000, () -> recorder.statuses.equals(List.of(1, 0)));
        assertTrue(System.currentTimeMillis() - start >= 19000);
        assertEquals(0, app.getConnectStatus());
    }
}
