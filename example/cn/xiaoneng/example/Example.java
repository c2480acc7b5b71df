/*
 * Runs one app connection and then one IM client against a local broker and HTTP server, printing
 * each callback. The app connection connects, waits for status 2, sends one text with an ack,
 * waits for the ack and the relayed message, and disconnects before the IM part starts. The
 * NIMClient singleton is then configured, connected and awaited until login status 10. It sends
 * one document, waits for its receipt and its arrival, and disconnects. Each wait only prints on
 * timeout, so the run carries on and finishes either way.
 */
package cn.xiaoneng.example;

import cn.xiaoneng.api.APPConnectionFactory;
import cn.xiaoneng.api.IAPPConnection;
import cn.xiaoneng.api.IAPPListener;
import cn.xiaoneng.network.NIMCallback;
import cn.xiaoneng.network.NIMClient;
import cn.xiaoneng.network.config.NIMClientConfig;
import cn.xiaoneng.network.message.NIMMessage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with the library, run under Robolectric against the stand-ins that
 * `mvn -q test-compile exec:java@stubs` started: one app connection and one IM client, one message
 * on each, then both disconnect. Settings: host (127.0.0.1), brokerPort (1883), httpPort (8080).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * The latch is given at most 30 seconds; on timeout this only prints and returns, so the next
     * step runs without the awaited event.
     */
    private static void await(CountDownLatch latch, String what) throws InterruptedException {
        if (!latch.await(30, TimeUnit.SECONDS))
            System.out.println("timed out waiting for " + what);
    }

    @Test
    public void run() throws Exception {
        String host = System.getProperty("host", "127.0.0.1");
        String broker = "tcp://" + host + ":" + System.getProperty("brokerPort", "1883");

        // appEcho needs two counts: one from the ack of the hello text and one from that text
        // coming back through onPublish.
        CountDownLatch appConnected = new CountDownLatch(1), appEcho = new CountDownLatch(2);
        // No target user is given, and in that case the route server relays the text back to its
        // sender, which gives the second appEcho count.
        IAPPConnection app = APPConnectionFactory.createAppConnection("alice", "example-app", broker + "/demo", "", "",
                new IAPPListener() {
                    public void onConnectStatus(int status) {
                        System.out.println("app connection status: " + status);
                        // Status 1 (connecting) comes before 2 on a successful connect; only 2
                        // releases the latch.
                        if (status == 2)
                            appConnected.countDown();
                    }

                    public void onPublish(String message) {
                        System.out.println("app connection message: " + message);
                        appEcho.countDown();
                    }

                    public void onPublishACK(boolean success, String message) {
                        System.out.println("app connection ack: " + success + " " + message);
                        // Only acks of texts starting with "hello" count, which covers the one
                        // text sent below.
                        if (message.startsWith("hello"))
                            appEcho.countDown();
                    }
                });
        app.connect();
        await(appConnected, "the app connection");
        System.out.println("app connection session: " + app.getSessionid());
        // Sent only after the connected latch, so the text goes out on an established link.
        app.publishWithACK("hello from an app connection");
        await(appEcho, "the app connection's ack and message");
        app.disconnect();

        NIMClientConfig config = new NIMClientConfig();
        config.set_appkey("demo");
        config.set_userId("alice");
        config.set_token("alice-token");
        config.set_mqtt_brokerUrl(broker);
        config.set_mqtt_clientId("example-im");
        config.set_http_serverUrl("http://" + host + ":" + System.getProperty("httpPort", "8080"));
        config.setConnectionType(0);

        // imEcho counts once for the send receipt and once for the arriving message.
        CountDownLatch imLogin = new CountDownLatch(1), imEcho = new CountDownLatch(2);
        // getInstance returns the shared client, so init replaces whatever config and callback it
        // held before.
        NIMClient client = NIMClient.getInstance();
        client.init(config, new NIMCallback() {
            public void onLoginStatus(int status) {
                System.out.println("IM login status: " + status);
                // 10 means logged in; 11 (failed) and 20 (disconnected) are printed but release
                // nothing.
                if (status == 10)
                    imLogin.countDown();
            }

            public void onMessageSendStatus(String messageid, boolean success) {
                System.out.println("IM receipt: " + messageid + " " + success);
                // Each receipt counts, whether success is true or false.
                imEcho.countDown();
            }

            public void onMessageArrived(NIMMessage message) {
                System.out.println("IM message: " + message.getContentString() + " (version " + message.getVersionid() + ")");
                imEcho.countDown();
            }
        });
        client.connect();
        await(imLogin, "the IM login");

        NIMMessage message = new NIMMessage();
        // Type 6 is a document, so its text goes in contentString and travels as a
        // documentMessage.
        message.setType(6);
        // A time-based id keeps the ids of separate runs apart.
        message.setMessageid("example-" + System.currentTimeMillis());
        // The target is the logged-in user itself, so the document is expected to come back
        // through onMessageArrived.
        message.setTargetid("alice");
        message.setContentString("hello from NIMClient");
        client.pulish(message);
        await(imEcho, "the IM receipt and message");
        client.disconnect();
    }
}
