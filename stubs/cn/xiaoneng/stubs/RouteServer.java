package cn.xiaoneng.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the route server behind the app connections (protocol A of
 * shared/PROTOCOL.md); the real one is the maker's and can't be had. It answers requestServer on
 * S/ROUTE/+ with responseServer on C/{clientid}, keeps each app, and relays text from
 * S/APP/{appid} to the app topics of the apps of the sender's target user, or back to the sender
 * where it has none.
 */
public class RouteServer implements MqttCallback {

    private record App(String userid, String clientid, String appid, String targetuserid) {
    }

    private final String clientId;
    private final MqttAsyncClient client;
    private final Map<String, App> apps = new ConcurrentHashMap<>();

    public RouteServer(String brokerUrl, String clientId) throws MqttException {
        this.clientId = clientId;
        client = new MqttAsyncClient(brokerUrl, clientId, new MemoryPersistence());
        client.setCallback(this);
    }

    public String willTopic() {
        return "S/WILL/" + clientId;
    }

    public void start() throws MqttException {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setWill(willTopic(), "{}".getBytes(StandardCharsets.UTF_8), 0, false);
        client.connect(options).waitForCompletion();
        client.subscribe(new String[] { "S/ROUTE/+", "S/APP/+" }, new int[] { 1, 1 }).waitForCompletion();
    }

    public void stop() throws MqttException {
        client.disconnect().waitForCompletion();
        client.close();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        String text = new String(message.getPayload(), StandardCharsets.UTF_8);
        try {
            if (topic.startsWith("S/ROUTE/")) {
                onRequest(new JSONObject(text));
            } else {
                relay(apps.get(topic.substring("S/APP/".length())), text);
            }
        } catch (Exception e) {
            e.printStackTrace(); // a bad message must not take the server off the broker
        }
    }

    private void onRequest(JSONObject request) throws Exception {
        if (!"requestServer".equalsIgnoreCase(request.optString("method")))
            return;
        JSONArray params = request.getJSONArray("params");
        App app = new App(params.optString(0), params.optString(1), params.optString(2), params.optString(3));
        apps.put(app.appid(), app);
        String sessionid = params.optString(4);
        if (sessionid.isEmpty())
            sessionid = UUID.randomUUID().toString();
        JSONArray answer = new JSONArray().put("S/APP/" + app.appid()).put(willTopic())
                .put(appTopic(app)).put(app.appid()).put(sessionid);
        publish("C/" + app.clientid(), new JSONObject().put("method", "responseServer").put("params", answer).toString());
    }

    private void relay(App sender, String text) throws MqttException {
        if (sender == null)
            return;
        if (sender.targetuserid().isEmpty()) {
            publish(appTopic(sender), text);
            return;
        }
        for (App app : apps.values()) {
            if (app.userid().equals(sender.targetuserid()))
                publish(appTopic(app), text);
        }
    }

    private static String appTopic(App app) {
        return "C/APP/" + app.appid();
    }

    private void publish(String topic, String text) throws MqttException {
        client.publish(topic, text.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    @Override
    public void connectionLost(Throwable cause) {
        System.out.println("route server stand-in lost the broker: " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
