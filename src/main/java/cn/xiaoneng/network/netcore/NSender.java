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
    private volatile boolean isConnected;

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
        // Set before starting so the loop does not exit at once. A thread that stop ended can't
        // start again, so a new one takes over.
        isConnected = true;
        try {
            if (!senderThread.isAlive()) {
                senderThread.start();
            }
        } catch (Exception e) {
            senderThread = new Thread(this, senderThread.getName());
            senderThread.start();
        }

    }

    /***
     * 停止发送
     */
    public void stop() {
        isConnected = false;
        senderThread.interrupt();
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
                // stop clears the flag and interrupts a thread blocked in take(), so the loop ends
                // and later messages wait in the queue for the next start.
                if (isConnected) {
                    if (message != null) {
                        manager.sendMsg(message);
                    }
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                // stop's interrupt: the loop condition decides.
            } catch (Exception e) {
                // Any exception from sendMsg is printed and the loop moves on to the next message.
                e.printStackTrace();
            }
        }

    }
}
