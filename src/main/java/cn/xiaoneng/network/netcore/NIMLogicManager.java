/*
 * Runs one IM session: connectNIM logs in over the long (MQTT) connection first or over the short
 * (HTTP) one, depending on the config type, and falls back from long to short after failed retries
 * or 10 s without an answer. onConnectResult records the outcome, starts the sender and receiver
 * threads, schedules the heartbeat and reports the login status. Outgoing messages pass through
 * NSender's queue back into sendMsg, which tracks each id in sendingMsgMap until a type-5 receipt
 * comes in through NReceiver and receive; a 4 s timer task resends over HTTP and reports failure
 * after 30 s. Incoming messages also update a version counter that triggers HTTP pulls when a gap
 * appears. initManager must run before connectNIM, because every helper object is built there.
 */
package cn.xiaoneng.network.netcore;

import android.text.TextUtils;

import cn.xiaoneng.network.NIMCallback;
import cn.xiaoneng.network.config.NIMClientConfig;
import cn.xiaoneng.network.connect.http.IMHttpConnection;
import cn.xiaoneng.network.connect.mqtt.NIMMqttConnection;
import cn.xiaoneng.network.message.MessageCreater;
import cn.xiaoneng.network.message.NIMMessage;
import cn.xiaoneng.utils.GlobalTimer;
import cn.xiaoneng.network.utils.NLogger.NLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/***
 * NIMLogicManager
 * IM总控制器
 *
 */
public class NIMLogicManager {

    /***
     * 回调
     */
    private NIMCallback nimCallback;
    /***
     * 短连接
     */
    private IMHttpConnection httpConnection;
    /***
     * 长连接
     */
    private NIMMqttConnection mqttConnection;
    /***
     * 发送接收消息
     */
    private NSender nSender;
    private NReceiver nReceiver;

    /***
     * 连接结果状态
     */
    public static final int STATUS_LOGIN_SUCCESS = 10;
    /**
     * Both login values go to nimCallback.onLoginStatus; STATUS_DISCONNECTED is set only by
     * disconnectAll and is never reported to the callback.
     */
    public static final int STATUS_LOGIN_FAILED = 11;
    public static final int STATUS_DISCONNECTED = 20;

    /***
     * 配置文件
     */
    private NIMClientConfig config;
    /***
     * 消息构造器
     */
    public MessageCreater creater;

    /***
     * 当前会话id
     */
    public String sessionId;
    /***
     * 当前状态，在执行一次连接结束后设置
     */
    private int currentStatus;


    /***
     * 当前同步好的历史消息最大版本号
     */
    public static long localMaxVersion = 0;
    /***
     * 拉取消息任务
     */
    private static PullMsgRunnable pullMsgRun;
    /***
     * 最后收到一条消息时间，用于控制拉取
     */
    public long lastMsgTime = 0;
    /***
     * 下次拉取消息时间间隔
     */
    public static volatile long nextCheckInterval = 0;

    /***
     * 长连接管理
     */
    public boolean mqttConnectionSuccess;
    /**
     * Delay in milliseconds (90 s) given to GlobalTimer when the heartbeat task is added after a
     * successful login.
     */
    public long kalive_timeout = 90 * 1000;
    private ConnectKaliveRun kaliveRun;

    /***
     * 短连接管理
     */
    public boolean httpConnectSuccess;

    /***
     * 是否正在连接
     */
    private boolean isConnecting;
    /**
     * Pause of 3 s between retry attempts, used by both the long and the short connection paths.
     */
    private int ConnectionInterval = 3 * 1000;

    /***
     *  懒汉式单例模式
     */
    private static NIMLogicManager manager;
    /**
     * Creates the instance on the first call only; callers still have to run initManager before
     * connecting, or the connect and send paths hit null helpers.
     */
    public static NIMLogicManager getInstance() {
        if (manager == null) {
            manager = new NIMLogicManager();
        }
        return manager;
    }
    private NIMLogicManager() {
    }


    /***
     * 激活管理器
     * @param config
     */
    public void initManager( NIMClientConfig config,  NIMCallback nimCallback) {
        NLogger.t("IMCC-client").i("初始化NIMLogicManager");
        this.config = config;
        this.nimCallback = nimCallback;
        // The same "android" + millis form is regenerated after a failed login and in
        // longConnectionException, so each new login attempt carries a fresh session id.
        this.sessionId = "android" + System.currentTimeMillis();
        this.currentStatus = 0;
        NLogger.t("IMCC-client").i("构造NIMLogicManager, session = %s", sessionId);

        creater = null;
        httpConnection = null;
        mqttConnection = null;
        nSender = null;
        nReceiver = null;
        kaliveRun = null;

        creater = new MessageCreater();
        // The creator gets this manager and the config, so messages it builds can read sessionId
        // and other state from here.
        creater.initCreater(this, config);
        httpConnection = new IMHttpConnection(config, this);
        mqttConnection = new NIMMqttConnection(config, this);
        nSender = new NSender("sender", this);
        nReceiver = new NReceiver("receiver", this);
        httpConnectSuccess = false;
        mqttConnectionSuccess = false;
        isConnecting = false;
        // A new heartbeat task is built on every init; stopKalive only takes it off the timer, and
        // onConnectResult schedules it again.
        kaliveRun = new ConnectKaliveRun();
        // Retry counters start again from zero, so a new session gets its full two attempts per
        // connection type.
        longConnectCount = 0;
        shortConnectionCount = 0;
        NLogger.t("IMCC-client").i("初始化NIMLogicManager  完毕");
    }



    /////////////////////////////////////////////////////////////////  初始化连接  ////////////////////////////////////////////////////////////////////


    /***
     * 长连接连接失败次数
     */
    private int longConnectCount;
    /***
     * 长连接等待响应时间
     */
    private long longConnectionWaitTime;
    /***
     * 同步锁
     */
    private byte[] lock = {};

    /***
     * 以长连接优先方式建立连接
     */
    private void longConnection() {

        // The whole attempt runs under lock; the wait() calls below release it, which lets the
        // success callback take the lock and notify.
        synchronized (lock) {

            // This 10 s window is how long the final wait gives the long connection before the
            // fallback check runs.
            longConnectionWaitTime = 10 * 1000;
            if (mqttConnection != null) {
                try {
                    //启动长连接
                    NLogger.t("IMCC-长连接").i("长连接开始...");
                    mqttConnection.start();
                    mqttConnection.longHandshakeConnection(new NConnectionCallback() {
                        @Override
                        public void onSuccessed() {
                            NLogger.t("IMCC-长连接").i("长连接连接成功...");
                            longConnectCount = 0;
                            onConnectResult(true, 0);
                            // Ends the wait below, so connect returns once logged in.
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }

                        @Override
                        public void onFailed() {

                            NLogger.t("IMCC-长连接").e("长连接连接失败...");
                            // Two attempts in total: the first failure sets the count to 1 and
                            // retries, the second sets it to 2 and switches to shortConnection.
                            longConnectCount = longConnectCount + 1;
                            mqttConnectionSuccess = false;

                            // Tears down the half-open connection, stops the threads and
                            // heartbeat, and marks the state as ORDER_DISCONNECT before any retry.
                            disConnectLongConnection();

                            try {
                                lock.wait(ConnectionInterval);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (longConnectCount < 2) {
                                NLogger.t("IMCC-长连接").i("长连接连接 重试 ...");
                                longConnection();
                            } else {
                                NLogger.t("IMCC-长连接").e("长连接连接 重试失败  开始短连接 ...");
                                shortConnection();
                            }
                        }
                    });
                } catch (Exception e) {

                    // An exception from start or the handshake skips any retry and goes straight
                    // to HTTP.
                    shortConnection();
                }
            }

            try {
                // Waits up to 10 s for a result, releasing lock meanwhile; a long-connection login
                // ends the wait. If no login result has been recorded and neither connection is
                // up, the long connection is dropped.
                // After a further 2 s the short connection is tried.
                lock.wait(longConnectionWaitTime);
                // currentStatus is reset to 0 only by initManager, so this fallback can run only
                // on the first connect after init; once any result is recorded, a later connectNIM
                // that gets no answer falls through silently.
                if (!mqttConnectionSuccess && currentStatus == 0 && !httpConnectSuccess) {

                    NLogger.t("IMCC-长连接").i("长连接开始 10s 无响应...");
                    disConnectLongConnection();
                    lock.wait(2 * 1000);
                    shortConnection();
                }


            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /***
     * 短连接尝试次数
     */
    private int shortConnectionCount = 0;

    /***
     *  启动短链接
     */
    private void shortConnection() {

        synchronized (lock) {

            // Skipped entirely when the long connection has already logged in.
            if (httpConnection != null && !mqttConnectionSuccess) {
                NLogger.t("IMCC-短连接").i("短连接开始...");
                // A return value of 2 means the HTTP login succeeded; any other value counts as a
                // failed attempt.
                int connecttionResult = httpConnection.shortConnectIM();
                if (connecttionResult == 2) {
                    //连接成功
                    shortConnectionCount = 0;
                    onConnectResult(true, 1);

                    //短连接成功 并且配置为长连接优先  后台启动长连接
                    if (config.getConnectionType() == 0) {
                        // HTTP already carries traffic, so the long connection is retried in the
                        // background and takes over when its handshake succeeds.
                        tryConnectLongConnection(6);
                    }

                    NLogger.t("IMCC-短连接").i("短连接 连接成功...");

                } else {
                    //短连接失败
                    shortConnectionCount++;
                    try {
                        lock.wait(ConnectionInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Same two-attempt rule as the long path: the first failure retries, the
                    // second resets the counter and reports the login as failed.
                    if (shortConnectionCount < 2) {
                        NLogger.t("IMCC-短连接").i("短连接 连接失败... 开始重试 count = %s ", shortConnectionCount);
                        shortConnection();
                    } else {
                        //短连接无法连接  连接结果失败
                        shortConnectionCount = 0;
                        onConnectResult(false, -1);
                    }
                }
            }

        }

    }

    /***
     * 建立连接尝试时间间隔  5s
     * 最后连接尝试时间  防止多次连接尝试
     */
    private long tryConnectionInterval = 5 * 1000;
    /**
     * Starts at 0, so the first call always passes the 5 s throttle below.
     */
    private long lastTryConnectTime = 0;

    /***
     * 长连接优先策略下  后台启动尝试恢复长连接
     * @param tryCount
     */
    private void tryConnectLongConnection(final int tryCount) {
        long now = System.currentTimeMillis();

        // Throttle example: an attempt at time T sets lastTryConnectTime; a call at T+3 s is
        // dropped, and a call at T+6 s starts a new attempt.
        if (now - lastTryConnectTime > tryConnectionInterval) {
            lastTryConnectTime = now;

            try {

                // The handshake runs on its own thread so the caller is not blocked; that caller
                // may be shortConnection holding lock, or the sender thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        NLogger.t("IMCC-恢复长连接").i("正在尝试恢复长连接.....进行中");
                        try {
                            // Exceptions from start are swallowed and the handshake is attempted
                            // regardless.
                            mqttConnection.start();
                        } catch (Exception e) {
                        }
                        mqttConnection.longHandshakeConnection(new NConnectionCallback() {
                            @Override
                            public void onSuccessed() {
                                // Reporting a type-0 result switches sending to the long
                                // connection, restarts the sender and receiver threads and re-adds
                                // the heartbeat, which disConnectLongConnection had taken off.
                                onConnectResult(true, 0);
                                mqttConnectionSuccess = true;
                                NLogger.t("IMCC-恢复长连接").i("恢复长连接成功!!!");
                            }

                            @Override
                            public void onFailed() {
                                // A failed recovery only clears the flag; the next attempt comes
                                // from sendMsg while logged in, still subject to the 5 s throttle.
                                mqttConnectionSuccess = false;
                                NLogger.t("IMCC-恢复长连接").i("恢复长连接失败!!!");
                            }
                        });
                    }
                }).start();


            } catch (Exception e) {
            }


        }
    }


    /***
     * 建立连接结果
     *
     * @param result
     * @param connectionType
     */
    private void onConnectResult(boolean result, int connectionType) {

        NLogger.t("IMCC-连接").i("IM连接结果：%s; 连接类型：%s", result, connectionType);

        // connectionType 0 marks MQTT and 1 marks HTTP; onSuccessed and shortConnection pass these
        // values.
        if (result) {
            //连接成功 标记连接状态
            if (0 == connectionType) {
                mqttConnectionSuccess = true;
            } else if (1 == connectionType) {
                httpConnectSuccess = true;
            }
            //启动发送接受线程
            nSender.start();
            nReceiver.start();
            //开启心跳
            if (kaliveRun != null) {
                GlobalTimer.getInstance().addRunable(kaliveRun, kalive_timeout);
            }

            currentStatus = STATUS_LOGIN_SUCCESS;
            //返回登陆结果
            nimCallback.onLoginStatus(STATUS_LOGIN_SUCCESS);

        } else {
            //连接失败 标记连接状态
            mqttConnectionSuccess = false;
            // A failed result clears both connection flags, so sendKalive sends nothing until the
            // next login.
            httpConnectSuccess = false;
            //更新会话id
            this.sessionId = "android" + System.currentTimeMillis();

            currentStatus = STATUS_LOGIN_FAILED;
            //返回登陆结果
            nimCallback.onLoginStatus(STATUS_LOGIN_FAILED);

        }
        // Cleared after every result, success or failure; until some result is reported,
        // connectNIM returns at once.
        isConnecting = false;
    }

    /***
     *  发起IM连接
     */
    public void connectNIM() {
        // Stops a second connect while one is still running; the flag is set and cleared without
        // synchronization.
        if (isConnecting == true) {
            return;
        }
        isConnecting = true;
        NLogger.t("IMCC-IM连接").i("连接开始 连接优先级: %d", config.getConnectionType());
        // Type 0 means long connection first; any other value uses HTTP only, and shortConnection
        // then does not start long recovery.
        if (config.getConnectionType() == 0) {
            longConnection();
        } else {
            shortConnection();
        }
    }


    private class ConnectKaliveRun implements Runnable {
        @Override
        public void run() {
            // Heartbeat tick; sendKalive picks the transport from the current flags.
            sendKalive();
        }
    }


    ////////////////////////////////////////////////////////////////  执行断开连接  //////////////////////////////////////////////////////////////////////////////////


    /***
     * 主动断开  所有连接
     */
    public void disconnectAll() {
        // Leaving STATUS_LOGIN_SUCCESS also stops sendMsg from starting long-connection recovery
        // after the user disconnects.
        currentStatus = STATUS_DISCONNECTED;
        this.mqttConnectionSuccess = false;
        this.httpConnectSuccess = false;
        stopPullMsgTask();
        // stopKalive takes the task off the timer; the next login result schedules it again.
        stopKalive();

        nSender.stop();
        nReceiver.stop();

        mqttConnection.initiativeDisconnect();
        // Drops the resend checker; entries still in sendingMsgMap stay there, but no timer task
        // acts on them.
        if (checkSendMsgStatusRunnable != null) {
            GlobalTimer.getInstance().removeRunable(checkSendMsgStatusRunnable);
            checkSendMsgStatusRunnable = null;
        }
        NLogger.t("IMCC-连接").e("用户断开连接成功... ");
    }

    /***
     * 断开长连接
     */
    private void disConnectLongConnection() {
        this.mqttConnectionSuccess = false;
        stopPullMsgTask();
        stopKalive();
        nSender.stop();
        nReceiver.stop();
        mqttConnection.initiativeDisconnect();
        // Unlike disconnectAll, this leaves httpConnectSuccess and currentStatus as they are, so
        // an HTTP session stays usable after the long connection is dropped.
        mqttConnection.currentConnectState = NIMMqttConnection.ORDER_DISCONNECT;
        mqttConnection.stop();
    }

    /**
     * Removes the task from the timer but keeps the object, so onConnectResult can schedule the
     * same instance again.
     */
    public void stopKalive() {
        if (kaliveRun != null) {
            GlobalTimer.getInstance().removeRunable(kaliveRun);
            NLogger.t("IMCC-IM连接").e("用户停止kalive... ");
        }
    }

    private void sendKalive() {
        // MQTT is preferred when both flags are set; with neither set, the tick sends nothing.
        if (mqttConnectionSuccess) {
            NLogger.t("IMCC-kalive").i("长连接 发送kalive ... ");
            mqttConnection.sendKalive();
        } else if (httpConnectSuccess) {
            httpConnection.sendKeepLive();
            NLogger.t("IMCC-kalive").i("短连接 发送kalive ... ");
        }
    }

    /**
     * ////////////////////////////////////////////// 发送消息处理   ////////////////////////////////////////////
     */

    /***
     * 将要发送的消息放入这里  发送成功后删除
     */
    private Map<String, NIMMessage> sendingMsgMap = new ConcurrentHashMap<String, NIMMessage>();
    private CheckSendMsgStatusRunnable checkSendMsgStatusRunnable;

    /***
     * 外部接口
     * 发送消息  根据策略 从发送缓存池发送消息
     *
     * @param message
     */
    public void sendMessage(NIMMessage message) {
        // Only queues the message; NSender's thread calls sendMsg later, and only while that
        // thread is running after a login.
        NLogger.t("IMCC-发送消息").i("发送消息, 加入缓存池, 消息内容: %s ", message.toString());
        nSender.sendMessage(message);
    }


    /***
     * 发送消息
     *
     * @param message
     */
    protected void sendMsg(NIMMessage message) {
        // Null messages are dropped silently.
        if (message == null) {
            return;
        }
        // The expire field holds the send start time, which CheckSendMsgStatusRunnable ages
        // against its 5/10/20/30 s windows.
        message.setExpire(System.currentTimeMillis());
        // Tracked under its id until a type-5 reply removes it or 30 s pass; a repeated id
        // replaces the earlier entry. Tracked before it goes out, so that a receipt that comes
        // back at once (HTTP delivers it during the send) finds it.
        sendingMsgMap.put(message.getMessageid(), message);
        //连接方式为长连接优先
        if (config.getConnectionType() == 0) {
            //长连接可用
            if (mqttConnectionSuccess && mqttStatus == true) {
                NLogger.t("IMCC-发送消息").i("......长连接发送消息......");
                mqttConnection.publish(message);
            } else {
                //长连接不可用 使用短连接发送消息 并加入观察列表（发送超时再次发送）
                NLogger.t("IMCC-发送消息").i("......短连接发送消息......");
                httpConnection.sendMessage(message.getType(), message);
            }
        } else {
            httpConnection.sendMessage(message.getType(), message);
        }

        // Every send re-adds the checker with a 4 s delay; the runnable instance is reused while
        // it exists.
        checkSendMsgStatusTask();

        // Recovery is only tried in long-first mode, while logged in and while MQTT is down, for
        // example when the login succeeded over HTTP.
        if (config.getConnectionType() == 0 &&
                !mqttConnectionSuccess &&
                currentStatus == STATUS_LOGIN_SUCCESS) {
            NLogger.t("IMCC-发送消息").i("发送消息, 此时长连接不可用, 重试恢复长连接");
            tryConnectLongConnection(1);

        }

    }

    /***
     *  发送消息结果 通知处理
     * @param messageID
     */
    public void sendMessageResult(String messageID) {

        // Null or empty ids and ids no longer tracked are ignored, so a duplicate receipt triggers
        // only one success callback.
        if (!TextUtils.isEmpty(messageID)) {
            if (sendingMsgMap.containsKey(messageID)) {
                NLogger.t("IMCC-发送消息").i("发送消息结果: true ,  messageID: %s", messageID);
                sendingMsgMap.remove(messageID);
                //回调发送状态
                nimCallback.onMessageSendStatus(messageID, true);

            }
        }
    }

    /***
     * 启动消息发送检测任务
     */
    private void checkSendMsgStatusTask() {
        if (checkSendMsgStatusRunnable == null) {
            checkSendMsgStatusRunnable = new CheckSendMsgStatusRunnable();
        }
        GlobalTimer.getInstance().addRunable(checkSendMsgStatusRunnable, 1000 * 4);
    }

    /***
     * 用于连续发送消息是 长连接失败次数
     */
    private int longTimeSendCount = 0;
    /**
     * Starts false, so sendMsg uses HTTP until updataMqttStatus(true) is called, even after an
     * MQTT login.
     */
    private boolean mqttStatus;

    /***
     * 检测发送消息task
     * 用于消息未到达服务端时  保证消息的成功发送
     * 每4s检测一次发送消息结果  5s未收到结果 使用短连接重发   30s不到达消息服务端 回调消息发送失败接口
     */
    private class CheckSendMsgStatusRunnable implements Runnable {
        @Override
        public void run() {

            // With nothing left in flight, the task removes itself, and the next sendMsg creates a
            // new one.
            if (sendingMsgMap.size() == 0) {
                GlobalTimer.getInstance().removeRunable(checkSendMsgStatusRunnable);
                checkSendMsgStatusRunnable = null;
            } else {
                // ConcurrentHashMap iterators allow the remove call inside this loop without
                // throwing ConcurrentModificationException.
                for (Map.Entry<String, NIMMessage> entry : sendingMsgMap.entrySet()) {
                    long msgTime = entry.getValue().getExpire();
                    long now = System.currentTimeMillis();
                    // Age windows, worked by age since expire: 7 s resends over HTTP, 15 s resends
                    // and counts, 25 s does nothing, and 35 s reports failure and drops the entry.
                    if (now - msgTime < 10 * 1000 && now - msgTime > 5 * 1000) {
                        httpConnection.sendMessage(entry.getValue().getType(), entry.getValue());
                    } else if (now - msgTime > 10 * 1000 && now - msgTime < 20 * 1000) {
                        httpConnection.sendMessage(entry.getValue().getType(), entry.getValue());
                        longTimeSendCount++;
                    } else if (now - msgTime > 30 * 1000) {
                        nimCallback.onMessageSendStatus(entry.getKey(), false);
                        NLogger.t("IMCC-发送消息").i("发送消息结果: false ,  messageID: %s", entry.getKey());
                        sendingMsgMap.remove(entry.getKey());
                    }
                }
            }

        }
    }

    /**
     * //////////////////////////////////////////   消息接受处理逻辑     ///////////////////////////////////////////////////
     */

    /***
     * 外部接口
     * 接受消息放入缓存池
     *
     * @param message
     */
    public void receiveMessage(NIMMessage message) {
        NLogger.t("IMCC-接收消息").i("接收消息, 加入缓存池, 消息内容: %s ", message.toString());
        nReceiver.receiveMessage(message);
    }

    /***
     * 接受消息处理
     * 从消息缓存中取出  执行回调
     *
     * @param message
     */
    public void receive(NIMMessage message) {

        // Time of the last received message, read by PullMsgRunnable to decide whether polling is
        // needed.
        lastMsgTime = System.currentTimeMillis();

        NLogger.t("IMCC-接收消息").i("消息内容: %s", message.toString());
        // A type-5 message is a receipt whose targetid is the id of our sent message; type 6 goes
        // to the app; every type still goes through the version check.
        if (message.getType() == 5) {
            sendMessageResult(message.getTargetid());
        } else if (message.getType() == 6) {
            //非消息发送结果 返回数据数据
            nimCallback.onMessageArrived(message);
        }

        checkMessageVession(message);
    }


    /**
     * 收到消息后  检测版本 决定是否拉取消息
     *
     * @param message
     */
    private void checkMessageVession(NIMMessage message) {
        // Example: if local is 0, the incoming version is adopted; if local is 10, 11 advances it
        // to 11; 13 pulls from 11 (pullMessage adds 1) and leaves local at 10; 10 or lower changes
        // nothing.
        if (localMaxVersion == 0) {
            localMaxVersion = message.getVersionid();
        } else if (localMaxVersion + 1 < message.getVersionid()) {
            NLogger.t("IMCC-拉历史消息").i("开始按版本拉取消息,版本号: %s", localMaxVersion);
            pullMessage(localMaxVersion);
        } else if (localMaxVersion + 1 == message.getVersionid()) {
            localMaxVersion = message.getVersionid();
        }

        NLogger.t("IMCC-拉取消息").i("当前版本号 : %s", localMaxVersion);
    }

    /**
     * 拉取消息
     *
     * @param version
     */
    public synchronized void pullMessage(long version) {
        NLogger.t("IMCC-拉历史消息").i("执行拉取消息操作, 传入版本号 : %s", version);
        // The server is asked for messages after the given version, hence the +1.
        httpConnection.pullMessage(version + 1);
    }

    /***
     * 长连接发送消息失败回调  切换到短连接发送
     *
     * @param message
     */
    public void onLongConnectionSendMsgFailed(NIMMessage message) {
        NLogger.t("IMCC-发送消息").e("长连接发送消息失败, 尝试短连接发送  消息内容: %s", message.toString());
        httpConnection.sendMessage(message.getType(), message);
    }

    /////////////////////////////////////////////////////////   拉取历史消息  /////////////////////////////////////////////////

    /**
     * 启动拉消息线程  定时去同步缺失的消息
     *
     * @param interval
     */
    public void startPullMessageTask(long interval) {
        // Only one polling task exists at a time, and an interval of 0 disables polling.
        if (pullMsgRun != null) {
            return;
        }
        if (interval == 0) {
            return;
        }
        nextCheckInterval = interval;
        pullMsgRun = new PullMsgRunnable();
        GlobalTimer.getInstance().addRunable(pullMsgRun, nextCheckInterval);
    }

    /***
     * 循环拉消息线程实现
     */
    private class PullMsgRunnable implements Runnable {
        public PullMsgRunnable() {
            NLogger.t("IMCC-拉历史消息").i("启动轮序拉消息");
        }

        @Override
        public void run() {

            NLogger.t("IMCC-拉历史消息").i("启动轮序拉消息  准备...");
            long current = System.currentTimeMillis();
            // Pulls only after at least one message has arrived and the silence exceeds the
            // interval; for example, with a 60 s interval and the last message 70 s ago, it pulls
            // from localMaxVersion.
            if (lastMsgTime != 0 && nextCheckInterval != 0 && (current - lastMsgTime) > nextCheckInterval) {
                NLogger.t("IMCC-拉历史消息").i("轮序拉消息  版本号: %s", localMaxVersion);
                pullMessage(localMaxVersion);
            }
        }
    }

    /***
     * 关闭轮询任务拉消息
     */
    public void stopPullMsgTask() {
        if (pullMsgRun != null) {
            GlobalTimer.getInstance().removeRunable(pullMsgRun);
            pullMsgRun = null;
            NLogger.t("IMCC-拉历史消息").e("停止轮询拉取消息...");
        }
    }

    ////////////////////////////////////////////  长连接异常处理  /////////////////////////////////////////

    /***
     * 长连接异常  断开长连接  短连接不可用时启动短连接
     */
    public void longConnectionException() {
        // Drops the long connection; if HTTP is already logged in, traffic continues over it,
        // otherwise a new session id is made and an HTTP login starts.
        disConnectLongConnection();
        if (!httpConnectSuccess) {
            //更新回话id 用于长连接重连
            this.sessionId = "android" + System.currentTimeMillis();
            NLogger.t("IMCC-发送消息").e("连续三次发送消息失败, 启动重连");
            shortConnection();
        }
    }


    ///////////////////////////////////////// 修改mqtt当前状态 /////////////////////////////
    public void updataMqttStatus(boolean isConnected) {
        NLogger.t("IMCC-发送消息").e("mqtt 当前状态 : " + isConnected);
        // Read by sendMsg together with mqttConnectionSuccess to choose MQTT over HTTP.
        this.mqttStatus = isConnected;
    }


}
