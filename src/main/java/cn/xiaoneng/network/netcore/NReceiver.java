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
    private volatile boolean isConnected;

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
        // Set before starting so the loop does not exit at once. A Thread starts only once; one
        // that stop ended is replaced by a new thread.
        isConnected = true;
        try {
            if (!receiverThread.isAlive()) {
                receiverThread.start();
            }
        } catch (Exception e) {
            receiverThread = new Thread(this, receiverThread.getName());
            receiverThread.start();
        }

    }

    public void stop() {
        isConnected = false;
        receiverThread.interrupt();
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
                // stop clears the flag and interrupts a thread blocked in take(), so the loop ends
                // and later messages wait in the queue for the next start.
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
