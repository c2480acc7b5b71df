/*
 * Tests the mqtt package under NIMLogicManager. One test starts, stops and restarts
 * NIMMqttConnection's worker thread (mqttThread) and completes a handshake through it. The other
 * builds NMqttClient directly, drops its link from the broker side, and queues twelve publishes
 * while it is down. A probe client subscribed to q/+ then checks that the publishes reported as
 * sent arrive in queue order, each on its own topic.
 */
package cn.xiaoneng.network.connect.mqtt;

import static cn.xiaoneng.TestServers.await;
import static cn.xiaoneng.network.IMFixtures.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.xiaoneng.TestServers;
import cn.xiaoneng.network.IMFixtures.Recorder;
import cn.xiaoneng.network.config.NIMClientConfig;
import cn.xiaoneng.network.netcore.NConnectionCallback;
import cn.xiaoneng.network.netcore.NIMLogicManager;
import cn.xiaoneng.stubs.StubServers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The long connection's worker and client, under NIMLogicManager's login and sends. */
@RunWith(RobolectricTestRunner.class)
public class NIMMqttConnectionTest {

    @Test
    public void stopEndsTheOrderLoopAndStartBringsItBack() throws Exception {
        NIMClientConfig config = config("q1", 0);
        NIMLogicManager.getInstance().initManager(config, new Recorder());
        NIMMqttConnection connection = new NIMMqttConnection(config, NIMLogicManager.getInstance());
        // Stops right after starting; join gives the worker up to 2 s to exit.
        connection.start();
        connection.stop();
        connection.mqttThread.join(2000);
        assertFalse(connection.mqttThread.isAlive());

        AtomicBoolean handshake = new AtomicBoolean();
        // The same object is started again and must give a working loop: the handshake callback
        // has to fire within 10 s.
        connection.start();
        connection.longHandshakeConnection(new NConnectionCallback() {
            public void onSuccessed() {
                handshake.set(true);
            }

            public void onFailed() {
            }
        });
        await("the handshake", 10000, handshake::get);
        // Closes the link from the client side and waits for nim-q1 to leave the broker;
        // disconnectAll then resets the singleton.
        connection.initiativeDisconnect();
        StubServers stubs = TestServers.get();
        await("the MQTT link closed", 5000,
                () -> stubs.broker.listConnectedClients().stream().noneMatch(c -> c.getClientID().equals("nim-q1")));
        NIMLogicManager.getInstance().disconnectAll();
    }

    @Test
    public void messagesQueuedWhileTheLinkIsDownGoOutInOrderToTheirOwnTopics() throws Exception {
        StubServers stubs = TestServers.get();
        List<String> arrived = new CopyOnWriteArrayList<>(), outcomes = new CopyOnWriteArrayList<>();
        MqttClient probe = TestServers.probe();
        // QoS 0: once, this burst delivered at QoS 1 met a double release in Moquette 0.17's PUBACK
        // handling (IllegalReferenceCountException), which ends one of its session threads
        probe.subscribe("q/+", 0, (topic, message) -> arrived.add(topic + " " + new String(message.getPayload())));
        // Built outside NIMLogicManager's login, so the test controls when the link drops.
        NMqttClient client = new NMqttClient(stubs.brokerUrl, "nim-q2",
                new NIMMqttConnection(config("q2", 0), NIMLogicManager.getInstance()));
        try {
            client.initMqttClient();
            await("the link", 5000, client::isConnected);
            // The broker drops the client, so the publishes below are made while it is
            // disconnected.
            stubs.broker.disconnectClient("nim-q2");
            await("the link lost", 5000, () -> !client.isConnected());

            // more than Paho's 10 in flight, so the replay's last publishes are refused
            List<String> queued = new ArrayList<>(), sent = new CopyOnWriteArrayList<>();
            // Even i goes to q/a and odd i to q/b: i = 3 gives "q/b m3", sent on topic "q/b" with
            // payload "m3".
            for (int i = 0; i < 12; i++) {
                String text = (i % 2 == 0 ? "q/a m" : "q/b m") + i;
                queued.add(text);
                client.publish(text.substring(0, 3), 1, text.substring(4).getBytes(), new NSendMessageCallback() {
                    public void onSuccessed() {
                        sent.add(text);
                        outcomes.add(text);
                    }

                    public void onFailed() {
                        outcomes.add(text);
                    }
                });
            }
            // Waits until each of the twelve publishes has reported one outcome, success or
            // failure.
            await("an outcome for each", 10000, () -> outcomes.size() == 12);
            // Then waits until the probe has seen as many messages as were reported sent.
            await("the sent ones", 5000, () -> arrived.size() == sent.size());
            // The queue order, filtered to the sent ones, must equal what arrived. For example, if
            // m10 and m11 were refused, the expected list is m0 to m9 in order, with nothing
            // extra.
            queued.retainAll(sent);
            assertEquals(queued, arrived);
        } finally {
            client.disconnect();
            probe.disconnect();
        }
    }
}
