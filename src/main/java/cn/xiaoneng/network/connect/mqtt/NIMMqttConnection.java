/*
 * Drives one MQTT session for the IM logic manager through a single worker thread that takes byte
 * orders from a queue and runs them one at a time. Connecting is a chain. ORDER_CONNECT creates or
 * reuses an NMqttClient, and its connect callback queues SUBSCRIBE. The subscribe callback queues
 * CONNECT_PUBLISH, which sends the handshake. The server's result on receiveMessageTopic is then
 * reported to the NConnectionCallback. Disconnecting runs in reverse: a disconnect message, the
 * server's result 62 queuing DISCONNECT, then UNSUBSCRIBE from the client's disconnect callback.
 * Clients live in a static map keyed by broker URL, so instances with the same URL share one
 * client.
 */
package cn.xiaoneng.network.connect.mqtt;

import android.text.TextUtils;

import cn.xiaoneng.network.config.NIMClientConfig;
import cn.xiaoneng.network.message.NIMMessage;
import cn.xiaoneng.network.message.protocal.NetWorkMessageProbuf.NetworkMessage;
import cn.xiaoneng.network.netcore.NConnectionCallback;
import cn.xiaoneng.network.netcore.NIMLogicManager;
import cn.xiaoneng.network.utils.NLogger.NLogger;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class NIMMqttConnection implements Runnable {
    private String tcpUrl;
    private String clientId;


    private NIMLogicManager imManager;


    private final Object runLock = new Object();
    /**
     * Unbounded, so put() from MQTT callback threads and from the order loop itself does not
     * block; orders are taken in arrival order.
     */
    private LinkedBlockingQueue<Byte> orderQueue;

    private static final byte ORDER_CONNECT = 0;
    private static final byte ORDER_CONNECT_SUBSCRIBE = 1;
    private static final byte ORDER_CONNECT_PUBLISH = 2;
    public static final byte ORDER_DISCONNECT = 3;
    private static final byte ORDER_DISCONNECT_UNSUBSCRIBE = 4;
    private static final byte ORDER_DISCONNECT_PUBLISH = 5;

    /**
     * The last order taken by run(), written before that order runs; it stays ORDER_DISCONNECT (3)
     * until the first order is taken.
     */
    public byte currentConnectState;

    //创建连接所需的topic
    private String handshakeTopic;
    /**
     * Kalive, chat messages and the disconnect message are published here; the server's replies
     * are handled only when they arrive on receiveMessageTopic.
     */
    private String publishMessageTopic;
    private String receiveMessageTopic;
    //订阅及退出连接时unsubscribe所用的topic
    public String mqttBaseTopic;


    public final int kaliveTimeOut = 90 * 1000;  // 服务器回执超时时间
    public volatile long last_Message_Arrive_Time;   //记录上一次服务器回执的时间

    /**
     * Only builds state: the worker thread is created but not started, so start() must run before
     * any queued order is taken.
     */
    public NIMMqttConnection(NIMClientConfig nimClientConfig, NIMLogicManager imManager) {

        this.imManager = imManager;
        try {

            String tcpUrl = nimClientConfig.get_mqtt_brokerUrl();
            String clientId = nimClientConfig.get_mqtt_clientId();

            if (TextUtils.isEmpty(tcpUrl) || TextUtils.isEmpty(clientId)) {
                try {
                    throw new Exception("params are null");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.tcpUrl = tcpUrl;
            this.clientId = clientId;

            // With appkey "a", userId "u" and sessionId "s" this gives s/im/a/route/u/s, then
            // s/im/a/message/u/s, c/im/a/message/u/s and c/im/a/message/u; imManager.sessionId is
            // read only here, so it must be set before construction.
            handshakeTopic = "s/im/" + nimClientConfig.get_appkey() + "/route/" + nimClientConfig.get_userId() + "/" + imManager.sessionId;
            publishMessageTopic = "s/im/" + nimClientConfig.get_appkey() + "/message/" + nimClientConfig.get_userId() + "/" + imManager.sessionId;
            receiveMessageTopic = "c/im/" + nimClientConfig.get_appkey() + "/message/" + nimClientConfig.get_userId() + "/" + imManager.sessionId;
            mqttBaseTopic = "c/im/" + nimClientConfig.get_appkey() + "/message/" + nimClientConfig.get_userId();

            currentConnectState = ORDER_DISCONNECT;


            NLogger.t("IMCC-长连接").i("初始化, url: %s,  clientID: %s", tcpUrl, clientId);

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Created after the try, so the queue and thread exist even when reading the config threw.
        orderQueue= new LinkedBlockingQueue<>();
        mqttThread = new Thread(this);
    }

    public Thread mqttThread;
    public volatile boolean mqttThreadAliave = false;

    /**
     * Clearing the queue drops any order put before start(), so longHandshakeConnection() must be
     * called after it.
     */
    public void start() {
        //清除队列
        orderQueue.clear();
        mqttThreadAliave = true;
        try {
            mqttThread.start();
        } catch (Exception e) {
            // Reached when the thread was already started: a running order loop takes the next
            // orders, and one that stop() ended is replaced.
            if (!mqttThread.isAlive()) {
                mqttThread = new Thread(this);
                mqttThread.start();
            }
        }
    }

    /**
     * Ends the order loop: one waiting for an order is interrupted, one running an order ends after
     * it.
     */
    public void stop() {
        mqttThreadAliave = false;
        mqttThread.interrupt();
    }


    /**
     * Static, so it is shared by every instance in the process; nimDisconnect() empties it for all
     * URLs at once.
     */
    private static Map<String, NMqttClient> nMqttClientMap = new HashMap<>();
    private NMqttClient nMqttClient;

    /**
     * A new client connects asynchronously, and its connect callback queues SUBSCRIBE. A reused
     * client gets this instance as its callback target; if it is connected it skips connecting and
     * SUBSCRIBE is queued here directly.
     */
    private synchronized void createMqtt() {
        // Looked up by broker URL only, so a stored client is reused even when this instance's
        // clientId differs.
        nMqttClient = nMqttClientMap.get(tcpUrl);
        if (nMqttClient == null) {
            NLogger.t("IMCC-长连接").i("创建mqtt");
            nMqttClient = new NMqttClient(tcpUrl, clientId, this);
            nMqttClient.initMqttClient();
            nMqttClientMap.put(tcpUrl, nMqttClient);
        } else {
            nMqttClient.setNIMMqttConnection(this);
            NLogger.t("IMCC-长连接").i("mqtt 已存在");
            if (nMqttClient.isConnected()) {
                receiveOrder(ORDER_CONNECT_SUBSCRIBE);
            } else {
                // Not connected (the broker was down at its first connect): connect it again.
                nMqttClient.connect();
            }
        }
    }

    @Override
    public void run() {
        // Holding runLock makes a second thread entering run() wait until this loop has ended.
        synchronized (runLock) {
            while (orderQueue != null && mqttThreadAliave) {
                try {

                    // Blocks until an order arrives. An interrupt ends the loop after stop(), and
                    // is swallowed otherwise.
                    byte order = orderQueue.take();
                    NLogger.t("IMCC-长连接").i("长连接当前状态: %s", order);
                    currentConnectState = order;
                    switch (order) {
                        case ORDER_CONNECT:

                            createMqtt();
                            break;
                        case ORDER_CONNECT_SUBSCRIBE:

                            nimSubscribe();
                            break;
                        case ORDER_CONNECT_PUBLISH:

                            nimConnectPublish();
                            break;

                        case ORDER_DISCONNECT:

                            nimDisconnect();
                            break;
                        case ORDER_DISCONNECT_UNSUBSCRIBE:

                            nimDisconnectUnsubscribe();
                            break;
                        case ORDER_DISCONNECT_PUBLISH:

                            nimDisconnectPublish();
                            break;
                        default:
                            break;
                    }
                } catch (InterruptedException e) {

                }
            }
        }
    }

    /**
     * Called from callback threads and from the loop itself (createMqtt queues SUBSCRIBE); the
     * order runs only when the loop reaches it.
     */
    public void receiveOrder(byte order) {
        if (orderQueue != null)
            try {
                orderQueue.put(order);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

    }

    /**
     * Set by longHandshakeConnection(); the connect, subscribe, handshake and disconnect failure
     * paths call it, so it must be set before ORDER_CONNECT is queued.
     */
    private NConnectionCallback nCallback;

    //create new mqtt client  and connect
    public void longHandshakeConnection(NConnectionCallback nCallback) {
        this.nCallback = nCallback;
        receiveOrder(ORDER_CONNECT);

    }


    //mqtt subscribe
    private void nimSubscribe() {
        // Both topics go in one request; on success the client calls mqttSubscribeSuccessed(),
        // which queues the handshake publish.
        nMqttClient.subscribe(new String[]{receiveMessageTopic, mqttBaseTopic});
    }

    //mqtt  handshake  publish
    private void nimConnectPublish() {

        // Type 0 marks the handshake; its outcome comes back later as a type 8 message with result
        // type 61, handled in messageArrived().
        NIMMessage message = new NIMMessage();
        message.setType(0);
        NetworkMessage handleMessage = imManager.creater.messageToProbuf(message);
        NLogger.t("IMCC-长连接").i("长连接...握手消息: %s", handleMessage.toString());
        NLogger.t("IMCC-长连接").i("长连接...握手消息 topic: %s", handshakeTopic);

        try {
            // A failed publish is reported to nCallback at once; success only means the broker
            // took it, and the handshake outcome still waits for the server's reply.
            nMqttClient.publish(handshakeTopic, 1, handleMessage.toByteArray(), new NSendMessageCallback() {
                @Override
                public void onSuccessed() {
                    NLogger.t("IMCC-长连接").i("长连接...握手消息: mqtt 发送成功");

                }

                @Override
                public void onFailed() {

                    // 握手失败
                    nCallback.onFailed();
                }
            });
        } catch (Exception e) {
            nCallback.onFailed();
        }

    }


    //mqtt  kalive
    public void sendKalive() {
        // Type 1 with the current time in ms as id; unlike publish(NIMMessage) it does not create
        // a client, so a connect must have run first. The reply, result type 63, is only logged.
        final NIMMessage msg = new NIMMessage();
        msg.setType(1);
        msg.setMessageid(String.valueOf(System.currentTimeMillis()));
        NetworkMessage netWorkMessage = imManager.creater.messageToProbuf(msg);
        try {
            nMqttClient.publish(publishMessageTopic, 1, netWorkMessage.toByteArray(), new NSendMessageCallback() {
                @Override
                public void onSuccessed() {

                }

                @Override
                public void onFailed() {
                    imManager.onLongConnectionSendMsgFailed(msg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //send message
    public void publish(final NIMMessage nimMessage) {

        // Goes through the private publish so a client is created if none exists; a failed send
        // hands the message back to the manager.
        NetworkMessage networkMessage = imManager.creater.messageToProbuf(nimMessage);
        publish(publishMessageTopic, 1, networkMessage.toByteArray(), new NSendMessageCallback() {
            @Override
            public void onSuccessed() {
                NLogger.t("IMCC-发送消息").i("长连接...发送消息成功!");
            }

            @Override
            public void onFailed() {
                NLogger.t("IMCC-长连接").i("长连接...mqtt发送消息失败!");
                imManager.onLongConnectionSendMsgFailed(nimMessage);
            }
        });

    }

    private void publish(String topicName, int qos, byte[] payload, final NSendMessageCallback callback) {
        // Null when no ORDER_CONNECT has run yet; createMqtt() then runs on the caller's thread,
        // and the message is held by the client until its connect completes.
        if (nMqttClient == null) {
            createMqtt();
        }
        nMqttClient.publish(topicName, qos, payload, callback);
    }


    /**
     * mqtt callback
     */
    public void longConnectionException() {
        imManager.longConnectionException();
    }


    public void mqttSubscribeSuccessed() {

        receiveOrder(ORDER_CONNECT_PUBLISH);
    }

    public void mqttSubscribeFailed(Throwable exception) {
        nCallback.onFailed();
    }

    public void mqttConnectSuccessed() {
        receiveOrder(ORDER_CONNECT_SUBSCRIBE);
    }

    public void mqttConnectFailed(Throwable exception) {
        nCallback.onFailed();
    }

    public void mqttDisConnectSuccessed() {
        receiveOrder(ORDER_DISCONNECT_UNSUBSCRIBE);
    }

    /**
     * Unsubscribe is queued even when the disconnect fails, and the failure is also reported to
     * nCallback.
     */
    public void mqttDisConnectFailed() {
        receiveOrder(ORDER_DISCONNECT_UNSUBSCRIBE);
        nCallback.onFailed();
    }

    public void mqttUnsubscribeSuccessed() {
    }

    public void mqttUnsubscribeFailed() {
    }

    //断开连接
    public void initiativeDisconnect() {
        // Starts the disconnect chain by sending the disconnect message; the client is
        // disconnected only after the server answers with result type 62.
        receiveOrder(ORDER_DISCONNECT_PUBLISH);
    }


    //mqtt  disconnect
    private void nimDisconnectPublish() {
        try {
            final NIMMessage msg = new NIMMessage();
            // Type 2 marks the disconnect request; a failed send goes to the manager's failure
            // handler, not to nCallback.
            msg.setType(2);
            NetworkMessage message = imManager.creater.messageToProbuf(msg);
            nMqttClient.publish(publishMessageTopic, 1, message.toByteArray(), new NSendMessageCallback() {
                @Override
                public void onSuccessed() {

                }

                @Override
                public void onFailed() {
                    imManager.onLongConnectionSendMsgFailed(msg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void nimDisconnectUnsubscribe() {
        nMqttClient.unsubscribe(new String[]{receiveMessageTopic, mqttBaseTopic});
    }

    private void nimDisconnect() {
        nMqttClient.disconnect();
        // Clears the shared map for every URL, so the next ORDER_CONNECT builds a new client
        // instead of reusing this one.
        nMqttClientMap.clear();
    }

    public void messageArrived(String topic, MqttMessage message) {
        if (TextUtils.isEmpty(topic)) {
            return;
        }
        // Only this session's receive topic is handled; messages on mqttBaseTopic, though
        // subscribed, fall through and are dropped.
        if (topic.equals(receiveMessageTopic)) {

            // Set before parsing, so any payload on this topic refreshes it, including result
            // replies and payloads that fail to parse.
            last_Message_Arrive_Time = System.currentTimeMillis();

            try {
                NetworkMessage networkMessage = NetworkMessage.parseFrom(message.getPayload());
                switch (networkMessage.getType()) {
                    // Types 5 and 6 are converted to NIMMessage and passed on; type 8 carries a
                    // result message whose own type tells which request it answers.
                    case 5:
                    case 6:
                        NIMMessage nimMessage = imManager.creater.probufToMessage(networkMessage);
                        imManager.receiveMessage(nimMessage);
                        break;
                    case 8:
                        switch (networkMessage.getResultMessage().getType()) {
                            case 61:  //握手结果消息
                                if (networkMessage.getResultMessage().getResult()) {
                                    nCallback.onSuccessed();
                                    try {
                                        String handleResultContent = networkMessage.getResultMessage().getContent();
                                        NLogger.t("IMCC-长连接").i("长连接发送 握手消息成功, result: %s", handleResultContent);

                                        if (!TextUtils.isEmpty(handleResultContent)) {
                                            JSONObject json = new JSONObject(handleResultContent);
                                            // Missing keys default to nextCheckInterval 6000 and
                                            // versionid 0. If no local max version is known yet
                                            // (0), versionid becomes it and nothing is pulled;
                                            // otherwise a pull from the known version runs before
                                            // the periodic pull task starts.
                                            long nextCheckInterval = json.optLong("nextCheckInterval", 6000);
                                            imManager.lastMsgTime = System.currentTimeMillis();
                                            long version = json.optLong("versionid", 0);
                                            long serverTime = json.optLong("serverTime", 0);
                                            if (0 == NIMLogicManager.localMaxVersion) {
                                                NIMLogicManager.localMaxVersion = version;
                                            } else {
                                                imManager.pullMessage(NIMLogicManager.localMaxVersion);
                                            }
                                            imManager.startPullMessageTask(nextCheckInterval);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    // A rejected handshake reports failure and queues an
                                    // unsubscribe of the receive topics; the client itself is not
                                    // disconnected.
                                    nCallback.onFailed();
                                    NLogger.t("IMCC-长连接").e("长连接发送 握手消息失败");
                                    receiveOrder(ORDER_DISCONNECT_UNSUBSCRIBE);
                                }
                                break;
                            case 62:  //断开结果消息
                                // The server confirmed the disconnect request, so the client
                                // disconnect now runs; its callback then queues the unsubscribe.
                                receiveOrder(ORDER_DISCONNECT);

                                NLogger.t("IMCC-长连接").e("长连接发送 断开成功");
                                break;
                            case 63:  //kalive

                                NLogger.t("IMCC-长连接").i("长连接发送 kalive成功");
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;

                }

            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }

            return;
        }

    }

    public void updataMqttStatus(boolean isConnected) {
        imManager.updataMqttStatus(isConnected);
    }
}
