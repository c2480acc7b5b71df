/*
 * Buffers incoming messages and drains them on one background thread. NIMManager.receive queues
 * each message; run takes it, hands it to the router's callback, then tracks versions in
 * NIMManager.localMaxVersion and asks for a pull when a gap appears. start creates the thread only
 * while the receiver is not running, and a receive call while not running drops the message and
 * calls stop.
 */
package cn.xiaoneng.network.netcore;

import android.os.SystemClock;

import cn.xiaoneng.network.message.NIMMessage;
import cn.xiaoneng.network.utils.NLog;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 接收消息队列  NIMReceiver
 * 收集收到的message信息，传递给NIMManager最终消息处理
 */
 
public class NIMReceiver implements Runnable {
    private boolean running  = false;    //接收消息线程的控制
	private final Object lifecycle       = new Object();
	/**
	 * Held by run for its whole loop.
	 */
	private final byte[] runLock 		 = new byte[0];
	
    private Thread  recThread = null;    //接收线程
    private NIMMsgRouter nimMsgRouter;
    NIMManager nimManager;
    private LinkedBlockingQueue<NIMMessage> receiveQueue ; 
	
    public NIMReceiver( NIMManager nimManager, NIMMsgRouter nimMsgRouter )
	{
		this.nimMsgRouter = nimMsgRouter;
		this.nimManager = nimManager;
		receiveQueue = new LinkedBlockingQueue<NIMMessage>();
	}
    
	public void start(String threadName){
		synchronized (lifecycle) {
			if (!running) {
				running = true;
			    recThread = new Thread(this, threadName);
			    recThread.start();
			}
		}
	}
	
	private void stop(){
		synchronized (lifecycle) {
			if (running) {
				running = false;
				// When stop runs on the receiver thread itself it skips the join, because a thread
				// cannot wait for its own end.
				if (!Thread.currentThread().equals(recThread)) {
					try {
						// run may still be blocked in take, and it only sees running as false
						// after another message arrives.
						recThread.join();  
					}
					catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		recThread = null;
	}
	
	public void receive(NIMMessage extMessage) {
		// When the receiver is not running, the message is not queued.
		if(running&&receiveQueue!=null) {
			try {
				receiveQueue.put(extMessage);
				if(!recThread.isAlive())
					recThread.start();
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}else{
			stop();
		}
	}
	
	@Override
	public void run() {
		 
		synchronized(runLock){
			while(running && receiveQueue != null) {
				try {
					// Blocks until a message is present.
					NIMMessage nIMMessage  = receiveQueue.take();
					nimMsgRouter.notifyReceivedMsg(nIMMessage);				
					// The callback has already run, so the message is delivered whatever its
					// version. With localMaxVersion at 10, version 11 advances it to 11, and
					// version 14 requests a pull from 11 and leaves it at 10; versions of 10 or
					// lower change nothing.
					if( NIMManager.localMaxVersion == 0 )       //本地最大版本号为0，则设置最大版本号
						NIMManager.localMaxVersion = nIMMessage.getVersionid();
					else if((NIMManager.localMaxVersion +1 ) < nIMMessage.getVersionid() )
					{
						NLog.i("NIM", "..............按版本拉取消息...........");
						nimManager.pullMessage(NIMManager.localMaxVersion);    //按照版本号拉取消息
					}
					else if( (NIMManager.localMaxVersion + 1) == nIMMessage.getVersionid() )
					{
						NIMManager.localMaxVersion = nIMMessage.getVersionid();
					}
					
	                SystemClock.sleep(100);
				} catch (Exception ex) {
					// The error is logged and the loop takes the next message.
					ex.printStackTrace();
				}
			}
		}
			
	}
}
