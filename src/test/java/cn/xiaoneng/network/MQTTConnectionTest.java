/*
 * Drives MQTTConnection, which carries several IMQTTListener apps over one MQTT link, first
 * against the shared test broker and then against a minimal broker written on a raw socket. The
 * first test subscribes two topics for one app, of which only that app claims one, and checks that
 * the claimed topic reaches only its owner while the other reaches every app. The second test uses
 * a socket broker that never answers the first SUBSCRIBE and checks that the link still reaches
 * status 2. Each test removes its apps in a finally block.
 */
package cn.xiaoneng.network;

import static cn.xiaoneng.TestServers.await;
import static org.junit.Assert.assertEquals;

import cn.xiaoneng.TestServers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MQTTConnectionTest {

    /**
     * Records what the connection reports to one app. The fields are volatile or copy-on-write
     * because callbacks arrive on the connection's threads while the test thread polls them
     * through await.
     */
    static class App implements IMQTTListener {
        final String appid;
        final Set<String> topics;
        final List<String> received = new CopyOnWriteArrayList<>();
        /**
         * -1 means no status has come yet; the tests wait for 2 as the link being up.
         */
        volatile int status = -1;
        volatile boolean subscribed;

        App(String appid, Set<String> topics) {
            this.appid = appid;
            this.topics = topics;
        }

        public String getAppid() {
            return appid;
        }

        /**
         * An app claims exactly the topics in the set fixed at construction; the first test relies
         * on a claimed topic going only to its claimer.
         */
        public boolean hasSubscribeTopic(String topic) {
            return topics.contains(topic);
        }

        public Set<String> getSubscribeTopic() {
            return topics;
        }

        public void onConnectStatus(int status) {
            this.status = status;
        }

        /**
         * Only the success flag is kept; the acknowledged topics are ignored.
         */
        public void onSubscribeACK(boolean success, String[] topics) {
            subscribed = success;
        }

        public void onPublishACK(boolean success, String message) {
        }

        public void onPublish(String topic, String message) {
            received.add(topic + " " + message);
        }
    }

    @Test
    public void routesAClaimedTopicToItsAppAndAnyOtherTopicToAll() throws Exception {
        MQTTConnection link = new MQTTConnection("c8", TestServers.get().brokerUrl);
        // The owner claims T/owned and the other app claims nothing, so T/unclaimed is expected at
        // both apps and T/owned only at the owner.
        App owner = new App("owner", Set.of("T/owned")), other = new App("other", Set.of());
        link.addAppConnection(owner);
        link.addAppConnection(other);
        try {
            await("the link", 5000, () -> owner.status == 2);
            // Subscribes both topics under the owner's appid, so only the owner's subscribed flag
            // is awaited.
            link.subscribe("owner", new String[] { "T/owned", "T/unclaimed" });
            await("the subscription", 5000, () -> owner.subscribed);

            // A separate client publishes at QoS 1, so delivery goes through the broker rather
            // than through the link under test.
            MqttClient probe = TestServers.probe();
            probe.publish("T/owned", "a".getBytes(), 1, false);
            probe.publish("T/unclaimed", "b".getBytes(), 1, false);
            probe.disconnect();

            // Waits for the full counts (owner 2, other 1) before asserting, so the equality
            // checks below do not race delivery.
            await("both messages", 5000, () -> owner.received.size() == 2 && other.received.size() == 1);
            assertEquals(List.of("T/owned a", "T/unclaimed b"), owner.received);
            assertEquals(List.of("T/unclaimed b"), other.received);
        } finally {
            // Runs even when an await fails, so both apps are always removed from the link.
            link.removeAppConnection(owner);
            link.removeAppConnection(other);
        }
    }

    /** Answers CONNECT and every SUBSCRIBE but the first, whose ack is lost. */
    private static void brokerLosingTheFirstSuback(ServerSocket server) {
        // Serves one accepted connection; the loop ends only when a read throws, such as when the
        // client closes the socket, and that IOException is swallowed.
        try (Socket socket = server.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int subscribes = 0;
            while (true) {
                // The MQTT fixed header keeps the packet type in the high nibble of its first
                // byte: 1 is CONNECT, 8 is SUBSCRIBE.
                int type = in.readUnsignedByte() >> 4, length = 0;
                // Decodes the MQTT remaining length, 7 bits per byte with the low group first and
                // the high bit marking another byte. b starts at 0x80 so the loop runs at least
                // once. Example: bytes 0xC1 0x02 give 0x41 + (2 << 7) = 65 + 256 = 321.
                for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
                    b = in.readUnsignedByte();
                    length |= (b & 0x7f) << shift;
                }
                // Reads the whole rest of the packet so that the next read starts on the next
                // fixed header; for SUBSCRIBE the first two body bytes are the packet id.
                byte[] body = new byte[length];
                in.readFully(body);
                // CONNECT gets a CONNACK (0x20, length 2, return code 0). The first SUBSCRIBE gets
                // nothing; each later one gets a SUBACK (0x90, length 3) echoing its packet id
                // with granted QoS 1. Any other packet type gets no answer.
                if (type == 1)
                    out.write(new byte[] { 0x20, 2, 0, 0 });
                else if (type == 8 && ++subscribes > 1)
                    out.write(new byte[] { (byte) 0x90, 3, body[0], body[1], 1 });
            }
        } catch (IOException closed) {
        }
    }

    @Test
    public void ownTopicIsSubscribedAgainWhenItsAckIsLost() throws Exception {
        // Port 0 picks a free port; backlog 1 and the loopback address keep the broker local to
        // this test.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> brokerLosingTheFirstSuback(server)).start();
            MQTTConnection link = new MQTTConnection("c11", "tcp://127.0.0.1:" + server.getLocalPort());
            App app = new App("a11", Set.of());
            link.addAppConnection(app);
            try {
                // The 30 s allowance covers a second SUBSCRIBE after the first goes unanswered;
                // status 2 can only come once a later SUBSCRIBE has been acknowledged.
                await("the link completed", 30000, () -> app.status == 2);
            } finally {
                link.removeAppConnection(app);
            }
        }
    }
}
