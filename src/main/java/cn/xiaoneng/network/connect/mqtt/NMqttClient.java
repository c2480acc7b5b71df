/*
 * Wraps a Paho MqttAsyncClient for NIMMqttConnection and forwards each asynchronous connect,
 * subscribe, publish, disconnect and unsubscribe result to the current connection object, which
 * setNIMMqttConnection swaps when the client is reused. initMqttClient must run first, because it
 * builds the options and the async client and issues the first connect. A publish made while
 * isMqttConnected is false is held in two maps keyed by the payload array and replayed on the next
 * connectComplete. connect() discards what is held. isMqttConnected follows connectComplete and
 * connectionLost, and each change is reported to the connection.
 */
package cn.xiaoneng.network.connect.mqtt;

import android.text.TextUtils;
import android.util.Log;

import cn.xiaoneng.network.utils.NLogger.NLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class NMqttClient implements MqttCallbackExtended {
    private MqttConnectOptions conOpt;
    private MqttAsyncClient client;

    private NIMMqttConnection connection;

    /**
     * Volatile because Paho's callback threads write it while publish and NIMMqttConnection's
     * order thread read it.
     */
    private volatile boolean isMqttConnected;
    private String clientId;
    private String tcpUrl;

    public NMqttClient(String tcpUrl, String clientId, NIMMqttConnection connection) {
        this.connection = connection;
        this.clientId = clientId;
        this.tcpUrl = tcpUrl;

    }

    public void setNIMMqttConnection(NIMMqttConnection connection) {
        this.connection = connection;
    }

    /**
     * Returns -1 when the URL or client id is empty (client stays null) or setup throws, and 0
     * once the connect request is issued; 0 does not mean connected, since that arrives later
     * through the listener.
     */
    public int initMqttClient() {
        try {
            if (TextUtils.isEmpty(tcpUrl) || TextUtils.isEmpty(clientId)) {
                return -1;
            }
            Log.i("mqttTest", "tcp : " + tcpUrl + "  clientId : " + clientId);

            conOpt = new MqttConnectOptions();
            conOpt.setUserName("YOUR_MQTT_USERNAME");
            conOpt.setPassword("YOUR_MQTT_PASSWORD".toCharArray());
            // 清除缓存
            conOpt.setCleanSession(true);
            // 设置超时时间，单位：秒
            conOpt.setConnectionTimeout(10);
            // 是否自动重连
            conOpt.setAutomaticReconnect(true);
            // 心跳包发送间隔，单位：秒
            conOpt.setKeepAliveInterval(60);

            // 创建缓存文件存放地址
            String tmpDir = System.getProperty("java.io.tmpdir");
            // Paho stores in-flight QoS 1 messages under the JVM temp directory.
            MqttDefaultFilePersistence dataStore = new MqttDefaultFilePersistence(tmpDir);
            // 创建一个实例
            client = new MqttAsyncClient(tcpUrl, clientId, dataStore);
            // 设置回调
            client.setCallback(this);
            // 设置离线消息缓冲
            DisconnectedBufferOptions options = new DisconnectedBufferOptions();
            // This is Paho's own offline buffer of up to 5000 messages, but publish() here passes
            // messages to the client only while isMqttConnected is true and holds the rest in
            // unSendMsgMap.
            options.setBufferEnabled(true);
            options.setBufferSize(5000);
            client.setBufferOpts(options);

            //连接
            connect();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Reported as false so the manager sees the drop; with automatic reconnect,
        // connectComplete later reports true again.
        isMqttConnected = false;
        connection.updataMqttStatus( isMqttConnected);
        Log.i("mqttTest", "mqtt失去连接");
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        Log.i("mqttTest", "mqtt发送完成");

    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {

        // Every topic is forwarded; NIMMqttConnection decides which ones to handle.
        connection.messageArrived(topic, message);
        Log.i("mqttTest", "mqtt接收到消息");
    }

    /**
     * Synchronized with publish, so a publish from another thread is queued before the replay or
     * sent after it.
     */
    @Override
    public synchronized void connectComplete(boolean reconnect, String serverURI) {
        Log.i("mqttTest", "mqtt连接完成end end end");
        // Set before the replay, so each replayed publish goes straight to the broker instead of
        // back into the map being iterated.
        isMqttConnected = true;
        connection.updataMqttStatus( isMqttConnected);
        // Runs on the first connect and on every automatic reconnect, in the order queued.
        if (unSendMsgMap.size() != 0) {
            for (Map.Entry<byte[], NSendMessageCallback> entry : unSendMsgMap.entrySet()) {
                // Each queued payload goes to the topic it was published to.
                publish(unSendTopicMap.get(entry.getKey()), 1, entry.getKey(), entry.getValue());
            }
            unSendMsgMap.clear();
            unSendTopicMap.clear();
        }
    }

    public boolean isConnected() {
        return isMqttConnected;
    }

    public synchronized void connect() {
        // What was queued while an earlier connect failed (disconnect requests of that attempt) is
        // not sent on this link.
        unSendMsgMap.clear();
        unSendTopicMap.clear();
        // 新建连接监听器
        IMqttActionListener conListener = new IMqttActionListener() {

            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                Log.i("mqttTest", "mqtt连接成功");
                connection.mqttConnectSuccessed();
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.i("mqttTest", "mqtt连接失败");
                connection.mqttConnectFailed(exception);
            }
        };

        try {
            // 建立连接
            client.connect(conOpt, null, conListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * byte[] keys compare by identity, so two payloads with equal bytes are both kept;
     * LinkedHashMap keeps publish order for the replay, and unSendTopicMap gives each payload's
     * topic.
     */
    private Map<byte[], NSendMessageCallback> unSendMsgMap = new LinkedHashMap<>();
    private Map<byte[], String> unSendTopicMap = new HashMap<>();

    /**
     * Synchronized with connect and connectComplete, so no payload is added while the maps are
     * being cleared or replayed.
     */
    public synchronized void publish(String topicName, int qos, byte[] payload, final NSendMessageCallback callback) {
        NLogger.t("IMCC-长连接").i("长连接...发送消息 topic: %s", topicName);
        Log.i("mqttTest", "mqtt连接发送消息");
        // 创建消息
        MqttMessage message = new MqttMessage(payload);
        message.setQos(qos);
        // 设置回调
        IMqttActionListener pubListener = new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                Log.i("mqttTest", "mqtt连接发送消息  成功");
                callback.onSuccessed();
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.i("mqttTest", "mqtt连接发送消息  失败");
                callback.onFailed();
            }
        };

        if (isMqttConnected) {
            try {
                // A synchronous MqttException is reported as failure here; later delivery failures
                // come through pubListener.
                client.publish(topicName, message, null, pubListener);
            } catch (MqttException e) {
                Log.i("mqttTest", "mqtt连接发送消息  失败" + e.getMessage());
                callback.onFailed();
            }
        } else {
            // Held without calling the client; the qos argument is not stored, and the replay
            // always uses 1.
            unSendMsgMap.put(payload, callback);
            unSendTopicMap.put(payload, topicName);
        }
    }

    public void subscribe(final String[] topics ) {
        Log.i("mqttTest", "mqtt 订阅");

        try {
            // 订阅
            IMqttActionListener subListener = new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.i("mqttTest", "mqtt 订阅  成功");
                    NLogger.t("IMCC-client").i("订阅topics: %s", Arrays.asList(topics).toString());
                    connection.mqttSubscribeSuccessed();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.i("mqttTest", "mqtt 订阅  失败");
                    connection.mqttSubscribeFailed(exception);
                }
            };
            try {
                // One QoS per topic, both 1; the array length matches the two topics
                // NIMMqttConnection passes.
                int[] Qos = {1, 1};
                client.subscribe(topics, Qos, "Subscribe context", subListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void disconnect() {
        Log.i("mqttTest", "mqtt 发送断开");
        // 新建断开监听器
        IMqttActionListener discListener = new IMqttActionListener() {

            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                Log.i("mqttTest", "mqtt 断开成功");
                connection.mqttDisConnectSuccessed();
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.i("mqttTest", "mqtt 断开失败");
                connection.mqttDisConnectFailed();
            }
        };

        try {
            // Null when initMqttClient returned early; then nothing is sent and no listener call
            // follows.
            if (client == null) {
                return;
            }
            // 断开 Disconnect the client
            client.disconnect("Disconnect context", discListener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void unsubscribe(final String[] topics) {
        Log.i("mqttTest", "mqtt 反订阅");
        IMqttActionListener subListener = new IMqttActionListener() {

            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                Log.i("mqttTest", "mqtt 反订阅 成功");
               connection.mqttUnsubscribeSuccessed();
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.i("mqttTest", "mqtt 反订阅 失败");
                connection.mqttUnsubscribeFailed();
            }
        };
        try {
            // Both results go to connection hooks whose bodies are empty.
            client.unsubscribe(topics, "unSubscrib context", subListener);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }


}
