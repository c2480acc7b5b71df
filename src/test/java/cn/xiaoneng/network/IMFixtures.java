/*
 * Shared helpers for the NIMClient tests. config builds settings for the shared broker and HTTP
 * server with appkey "k", deriving the token and client id from the user name. Recorder collects
 * callbacks in lists that allow concurrent writes. postDocument and pull act as another user on
 * the HTTP side: they post the form fields action=json and param=<JSON> to /app/k/<action> through
 * IMHttpUitls and return the response body.
 */
package cn.xiaoneng.network;

import cn.xiaoneng.TestServers;
import cn.xiaoneng.network.config.NIMClientConfig;
import cn.xiaoneng.network.connect.http.IMHttpUitls;
import cn.xiaoneng.network.message.NIMMessage;
import cn.xiaoneng.stubs.StubServers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** What the tests of NIMClient share: a config for the stand-ins, a recording callback, and the moves of another user. */
public final class IMFixtures {

    public static final String APPKEY = "k";

    /**
     * A send status is kept as "id:success", e.g. "m1:true"; an arriving message keeps only its
     * contentString.
     */
    public static class Recorder implements NIMCallback {
        public final List<Integer> statuses = new CopyOnWriteArrayList<>();
        public final List<String> sendStatuses = new CopyOnWriteArrayList<>();
        public final List<String> arrived = new CopyOnWriteArrayList<>();

        public void onLoginStatus(int status) {
            statuses.add(status);
        }

        public void onMessageSendStatus(String messageid, boolean success) {
            sendStatuses.add(messageid + ":" + success);
        }

        public void onMessageArrived(NIMMessage message) {
            arrived.add(message.getContentString());
        }
    }

    /**
     * For user "bob" this gives token "token-bob" and client id "nim-bob".
     */
    public static NIMClientConfig config(String user, int connectionType) throws Exception {
        StubServers stubs = TestServers.get();
        NIMClientConfig config = new NIMClientConfig();
        config.set_appkey(APPKEY);
        config.set_userId(user);
        config.set_token("token-" + user);
        config.set_mqtt_brokerUrl(stubs.brokerUrl);
        config.set_mqtt_clientId("nim-" + user);
        config.set_http_serverUrl(httpUrl());
        config.setConnectionType(connectionType);
        return config;
    }

    /** A config whose HTTP server can't be reached. */
    public static NIMClientConfig httpDown(String user, int connectionType) throws Exception {
        NIMClientConfig config = config(user, connectionType);
        // freePort closes its socket before returning, so nothing listens on that port.
        config.set_http_serverUrl("http://127.0.0.1:" + TestServers.freePort());
        return config;
    }

    public static String httpUrl() throws Exception {
        return "http://127.0.0.1:" + TestServers.get().httpPort;
    }

    /**
     * subType and versionid stay 0, and the document goes to user to.
     */
    public static NIMMessage document(String messageid, String to, String text) {
        NIMMessage message = new NIMMessage();
        message.setType(6);
        message.setMessageid(messageid);
        message.setTargetid(to);
        message.setContentString(text);
        return message;
    }

    /** Another user sends a document through the stand-in's HTTP side. */
    public static void postDocument(String from, String to, String messageid, String text) throws Exception {
        // The JSON has the shape messageToJson gives for type 6, with inner type 0 and no
        // sessionid.
        JSONObject param = new JSONObject().put("type", 6).put("messageid", messageid).put("userid", from)
                .put("documentMessage", new JSONObject().put("contentString", text).put("targetid", to).put("type", 0));
        post(TestServers.get(), "publish", param);
    }

    /** The documents the stand-in holds for a user, as its pullmessage answers. */
    public static String pull(String user) throws Exception {
        return pull(TestServers.get(), user);
    }

    /** Whether that answer holds the text yet; false while the stand-in can't be reached. */
    public static boolean pulled(String user, String text) {
        try {
            // When the server is unreachable, doPost returns an empty map and pull returns null.
            // contains then throws, and that exception lands here.
            return pull(user).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    /** The same, from the stand-ins of another start. */
    public static String pull(StubServers stubs, String user) throws Exception {
        // Always asks with versionid 1.
        return post(stubs, "pullmessage", new JSONObject().put("userid", user).put("versionid", 1));
    }

    private static String post(StubServers stubs, String action, JSONObject param) throws Exception {
        // Map.of has no fixed iteration order, so the two form fields may go out in either order.
        // The result is the body under "10", or null when doPost failed.
        return IMHttpUitls.getInstance().doPost("http://127.0.0.1:" + stubs.httpPort + "/app/" + APPKEY + "/" + action,
                Map.of("action", "json", "param", param.toString()), Map.of()).get("10");
    }
}
