package cn.xiaoneng.network.netcore;

import cn.xiaoneng.network.message.NIMMessage;

import java.util.concurrent.LinkedBlockingQueue;

/***
 * NReceiver 接收最新消息  存入队列
 * 放入该队列的消息 等价收到
 *
 */
public class NReceiver implements Runnable {
    private Thread receiverThread;
    private NIMLogicManager manager;
    private boolean isConnected;

    /***
     * 构造函数
     *
     * @param threadName
     */
    public NReceiver(String threadName, NIMLogicManager manager) {
        this.manager = manager;
        receiverThread = new Thread(this, threadName);
    }

    /***
     * 启动接收线程
     */
    public void start() {
        // Set before starting so the loop does not exit at once. A Thread starts only once; if
        // start throws, the loop runs on the calling thread instead and blocks it.
        isConnected = true;
        try {
            if (!receiverThread.isAlive()) {
                receiverThread.start();
            }
        } catch (Exception e) {
            receiverThread.run();
        }

    }

    public void stop() {
        isConnected = false;
    }


    /***
     * 接收的消息队列
     */
    private LinkedBlockingQueue<NIMMessage> receiveMsgQueue = new LinkedBlockingQueue<NIMMessage>();

    /**
     * 放入消息
     */
    public void receiveMessage(NIMMessage message) {
        receiveMsgQueue.add(message);
    }



    /***
     * run
     */
    @Override
    public void run() {

        NIMMessage message;
        while (isConnected) {
            try {
                message = receiveMsgQueue.take();
                // stop only clears the flag. A thread blocked in take() wakes on the next message
                // and drops it unhandled.
                if (isConnected) {
                    if (message != null) {
                        manager.receive(message);
                    }
                } else {
                    break;
                }
            } catch (InterruptedException e) {

            }
        }

    }
}
