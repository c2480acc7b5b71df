/*
 * Messages from the broker are split into appkey, user and session. Type 0 registers the session
 * and answers result 61 with the user's document count as versionid plus nextCheckInterval; type 1
 * answers 63; type 2 answers 62 and drops the session; type 6 stores the document and answers a
 * type 5 receipt whose order part has type 41 and the message id as target. Every reply goes to
 * the matching c/im topic. HTTP requests carry JSON in the form field param. Any exception gives
 * code 400 inside an HTTP 200 response.
 */
package cn.xiaoneng.stubs;

import cn.xiaoneng.network.message.protocal.NetWorkMessageProbuf.DocumentMessage;
import cn.xiaoneng.network.message.protocal.NetWorkMessageProbuf.NetworkMessage;
import cn.xiaoneng.network.message.protocal.NetWorkMessageProbuf.OrderMessage;
import cn.xiaoneng.network.message.protocal.NetWorkMessageProbuf.ResultMessage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the IM server behind NIMClient (protocol B of shared/PROTOCOL.md); the
 * real one is the maker's and can't be had. One process with an MQTT side (s/im/T/route|message/U/S)
 * and an HTTP side (/app/T/handshake|publish|pullmessage). It keeps, per appkey and user, the
 * documents sent to that user under versionid 1, 2, 3 ... and the user's live MQTT sessions.
 */
public class IMServer implements MqttCallback {

    private final MqttAsyncClient client;
    private final HttpServer http;
    private final long nextCheckInterval;
    /** appkey/user: the documents sent to that user; the one at index i has versionid i + 1 */
    private final Map<String, List<NetworkMessage>> documents = new ConcurrentHashMap<>();
    /** appkey/user: the sessions of that user that are live over MQTT */
    private final Map<String, Set<String>> sessions = new ConcurrentHashMap<>();

    public IMServer(String brokerUrl, String host, int httpPort, long nextCheckInterval) throws Exception {
        this.nextCheckInterval = nextCheckInterval;
        client = new MqttAsyncClient(brokerUrl, "im-server-" + httpPort, new MemoryPersistence());
        client.setCallback(this);
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/app/", this::onHttp);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    public void start() throws MqttException {
        client.connect().waitForCompletion();
        client.subscribe(new String[] { "s/im/+/route/+/+", "s/im/+/message/+/+" }, new int[] { 1, 1 }).waitForCompletion();
        http.start();
    }

    public void stop() throws MqttException {
        http.stop(0);
        client.disconnect().waitForCompletion();
        client.close();
    }

    // ---------------------------------------------------------------- MQTT side

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        String[] parts = topic.split("/");
        try {
            if (parts.length == 6)
                onMessage(parts[2], parts[4], parts[5], NetworkMessage.parseFrom(mqttMessage.getPayload()));
        } catch (Exception e) {
            e.printStackTrace(); // a bad message must not take the server off the broker
        }
    }

    private void onMessage(String appkey, String user, String session, NetworkMessage message) throws Exception {
        switch (message.getType()) {
            case 0:
                sessionsOf(appkey, user).add(session);
                send(appkey, user, session, result(61, handshakeContent(appkey, user)));
                break;
            case 1:
                send(appkey, user, session, result(63, ""));
                break;
            case 2:
                send(appkey, user, session, result(62, ""));
                sessionsOf(appkey, user).remove(session);
                break;
            case 6:
                store(appkey, user, message.getMessageid(), message.getDocumentMessage());
                NetworkMessage receipt = NetworkMessage.newBuilder().setType(5).setUserid(user).setSessionid(session)
                        .setOrderMessage(OrderMessage.newBuilder().setType(41).setTargetid(message.getMessageid())).build();
                send(appkey, user, session, receipt);
                break;
            default:
                break;
        }
    }

    private static NetworkMessage result(int type, String content) {
        return NetworkMessage.newBuilder().setType(8)
                .setResultMessage(ResultMessage.newBuilder().setType(type).setResult(true).setContent(content)).build();
    }

    private void send(String appkey, String user, String session, NetworkMessage message) throws MqttException {
        client.publish("c/im/" + appkey + "/message/" + user + "/" + session, message.toByteArray(), 1, false);
    }

    @Override
    public void connectionLost(Throwable cause) {
        System.out.println("IM server stand-in lost the broker: " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    // ---------------------------------------------------------------- the documents

    private static String key(String appkey, String user) {
        return appkey + "/" + user;
    }

    private List<NetworkMessage> documentsOf(String appkey, String user) {
        return documents.computeIfAbsent(key(appkey, user), k -> new ArrayList<>());
    }

    private Set<String> sessionsOf(String appkey, String user) {
        return sessions.computeIfAbsent(key(appkey, user), k -> ConcurrentHashMap.newKeySet());
    }

    private String handshakeContent(String appkey, String user) throws Exception {
        List<NetworkMessage> list = documentsOf(appkey, user);
        synchronized (list) {
            return new JSONObject().put("versionid", list.size()).put("nextCheckInterval", nextCheckInterval).toString();
        }
    }

    /** Stores a document from sender for its recipient under the next versionid and pushes it to the recipient's live sessions. */
    private void store(String appkey, String sender, String messageid, DocumentMessage document) throws MqttException {
        String recipient = document.getTargetid().isEmpty() ? sender : document.getTargetid();
        List<NetworkMessage> list = documentsOf(appkey, recipient);
        NetworkMessage stored;
        synchronized (list) {
            stored = NetworkMessage.newBuilder().setType(6).setMessageid(messageid).setUserid(sender)
                    .setDocumentMessage(document.toBuilder().setVersionid(list.size() + 1)).build();
            list.add(stored);
        }
        for (String session : sessionsOf(appkey, recipient))
            send(appkey, recipient, session, stored);
    }

    // ---------------------------------------------------------------- HTTP side

    private void onHttp(HttpExchange exchange) throws IOException {
        String answer;
        try {
            // /app/{appkey}/{action}
            String[] path = exchange.getRequestURI().getPath().split("/");
            String appkey = path[2];
            JSONObject param = new JSONObject(formFields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("param"));
            String user = param.optString("userid");
            switch (path[3]) {
                case "handshake":
                    JSONObject resultMessage = new JSONObject().put("type", 61).put("result", true).put("content", handshakeContent(appkey, user));
                    answer = new JSONObject().put("code", 200).put("data", new JSONObject().put("resultMessage", resultMessage)).toString();
                    break;
                case "publish":
                    JSONObject document = param.optJSONObject("documentMessage");
                    if (param.optInt("type") == 6 && document != null) {
                        store(appkey, user, param.optString("messageid"), DocumentMessage.newBuilder()
                                .setContentString(document.optString("contentString")).setTargetid(document.optString("targetid"))
                                .setType(document.optInt("type")).build());
                    }
                    answer = new JSONObject().put("code", 200).put("nextCheckInterval", nextCheckInterval).toString();
                    break;
                case "pullmessage":
                    answer = new JSONObject().put("code", 200).put("data", pull(appkey, user, param.optLong("versionid"))).toString();
                    break;
                default:
                    answer = new JSONObject().put("code", 404).toString();
            }
        } catch (Exception e) {
            answer = "{\"code\":400}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The user's documents from versionid on, then the 67 summary. */
    private JSONArray pull(String appkey, String user, long versionid) throws Exception {
        JSONArray data = new JSONArray();
        List<NetworkMessage> list = documentsOf(appkey, user);
        synchronized (list) {
            for (NetworkMessage stored : list) {
                DocumentMessage document = stored.getDocumentMessage();
                if (document.getVersionid() < versionid)
                    continue;
                data.put(new JSONObject().put("type", 6).put("messageid", stored.getMessageid()).put("userid", stored.getUserid())
                        .put("documentMessage", new JSONObject().put("contentString", document.getContentString())
                                .put("targetid", document.getTargetid()).put("type", document.getType())
                                .put("versionid", document.getVersionid())));
            }
            String summary = new JSONObject().put("maxVersion", list.size()).put("nextCheckInterval", nextCheckInterval).toString();
            data.put(new JSONObject().put("type", 8).put("resultMessage", new JSONObject().put("type", 67).put("content", summary)));
        }
        return data;
    }

    private static Map<String, String> formFields(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }
}
