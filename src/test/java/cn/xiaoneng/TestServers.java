package cn.xiaoneng;

import static org.junit.Assert.assertTrue;

import cn.xiaoneng.stubs.StubServers;

import java.net.ServerSocket;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The broker and the stand-ins of stubs/, started once for all tests on free ports of 127.0.0.1.
 */
public final class TestServers {

    private static StubServers stubs;

    public static synchronized StubServers get() throws Exception {
        if (stubs == null)
            stubs = new StubServers("127.0.0.1", freePort(), freePort());
        return stubs;
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A plain MQTT client on the test broker, to publish and watch topics as a third party. */
    public static MqttClient probe() throws Exception {
        MqttClient client = new MqttClient(get().brokerUrl, "probe-" + UUID.randomUUID(), new MemoryPersistence());
        client.connect();
        return client;
    }

    public static void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
