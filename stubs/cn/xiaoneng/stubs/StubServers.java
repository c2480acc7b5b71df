package cn.xiaoneng.stubs;

import io.moquette.broker.Server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * Starts what the library talks to, on one host: the MQTT broker (Moquette, a real broker), the
 * route server stand-in of the app connections and the IM server stand-in of NIMClient.
 * Settings, as system properties: host (127.0.0.1), brokerPort (1883), httpPort (8080).
 *
 * Clients reach the broker through a relay on brokerPort that holds the broker's first answer, the
 * CONNACK, for 50 ms: Moquette 0.17 marks a connection as connected in a listener that it may add
 * after that CONNACK has gone out, and drops a connection whose SUBSCRIBE comes first, as the
 * library's right after CONNACK sometimes does.
 */
public class StubServers {

    public static final String ROUTE_CLIENT_ID = "route-server";
    public static final long NEXT_CHECK_INTERVAL = 5000;

    public final String host;
    public final String brokerUrl;
    public final int httpPort;
    public final Server broker = new Server();
    public final RouteServer route;
    public IMServer im;

    public StubServers(String host, int brokerPort, int httpPort) throws Exception {
        this.host = host;
        this.brokerUrl = "tcp://" + host + ":" + brokerPort;
        this.httpPort = httpPort;
        Properties config = new Properties();
        config.setProperty("host", host);
        int moquettePort;
        try (ServerSocket free = new ServerSocket(0, 50, InetAddress.getByName(host))) {
            moquettePort = free.getLocalPort();
        }
        config.setProperty("port", String.valueOf(moquettePort));
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        broker.startServer(config);
        ServerSocket relay = new ServerSocket(brokerPort, 50, InetAddress.getByName(host));
        daemon(() -> {
            while (true) {
                Socket client;
                try {
                    client = relay.accept();
                } catch (IOException closed) {
                    return;
                }
                try {
                    Socket link = new Socket(host, moquettePort);
                    daemon(() -> pump(link, client, true));
                    daemon(() -> pump(client, link, false));
                } catch (IOException brokerDown) {
                    close(client);
                }
            }
        });
        route = new RouteServer(brokerUrl, ROUTE_CLIENT_ID);
        route.start();
        startIM();
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Copies one direction until either side closes, then closes both. */
    private static void pump(Socket from, Socket to, boolean holdFirst) {
        byte[] buffer = new byte[8192];
        try (from; to) {
            for (int n; (n = from.getInputStream().read(buffer)) > 0; holdFirst = false) {
                if (holdFirst)
                    Thread.sleep(50);
                to.getOutputStream().write(buffer, 0, n);
            }
        } catch (IOException | InterruptedException closed) {
        }
    }

    public void startIM() throws Exception {
        im = new IMServer(brokerUrl, host, httpPort, NEXT_CHECK_INTERVAL);
        im.start();
    }

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("host", "127.0.0.1");
        StubServers stubs = new StubServers(host, Integer.getInteger("brokerPort", 1883), Integer.getInteger("httpPort", 8080));
        System.out.println("MQTT broker (Moquette)     listening on " + stubs.brokerUrl);
        System.out.println("route server stand-in      on the broker as " + ROUTE_CLIENT_ID + ", subscribed to S/ROUTE/+ and S/APP/+");
        System.out.println("IM server stand-in, MQTT   on the broker, subscribed to s/im/+/route/+/+ and s/im/+/message/+/+");
        System.out.println("IM server stand-in, HTTP   listening on http://" + host + ":" + stubs.httpPort + "/app/");
        System.out.println("Running until stopped (Ctrl+C).");
        Thread.currentThread().join();
    }
}
