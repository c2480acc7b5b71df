package cn.xiaoneng.network.netcore;

import cn.xiaoneng.network.message.NIMMessage;

import java.util.concurrent.LinkedBlockingQueue;

/***
 * NSender 发送消息类 message入队列
 * 执行message发送逻辑
 *
 */
public class NSender implements Runnable {

    private Thread senderThread;
    private NIMLogicManager manager;
    private boolean isConnected;

    /***
     * 构造函数
     *
     * @param threadName
     */
    public NSender(String threadName, NIMLogicManager manager) {
        this.manager = manager;
        senderThread = new Thread(this, threadName);
    }

    /***
     * 启动发送线程
     */
    public void start() {
        // Set before starting so the loop does not exit at once. If start throws, the loop runs on
        // the calling thread and blocks it.
        isConnected = true;
        try {
            if (!senderThread.isAlive()) {
                senderThread.start();
            }
        } catch (Exception e) {
            senderThread.run();
        }

    }

    /***
     * 停止发送
     */
    public void stop() {
        isConnected = false;
    }


    /***
     * 发送的消息队列
     */
    private LinkedBlockingQueue<NIMMessage> sendMsgQueue = new LinkedBlockingQueue<NIMMessage>();

    /***
     * 外部接口
     * 入队列 等待发送
     *
     * @param message
     */
    public void sendMessage(NIMMessage message) {
        sendMsgQueue.add(message);
    }


    /***
     * run
     */
    @Override
    public void run() {

        NIMMessage message;
        while (isConnected) {
            try {
                message = sendMsgQueue.take();
                // stop only clears the flag; a message taken after stop is dropped unsent.
                if (isConnected) {
                    if (message != null) {
                        manager.sendMsg(message);
                    }
                } else {
                    break;
                }
            } catch (Exception e) {
                // Any exception from sendMsg is printed and the loop moves on to the next message.
                e.printStackTrace();
            }
        }

    }
}
