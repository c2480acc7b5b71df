/*
 * Runs one background thread that takes messages from the router's queue and publishes each over
 * MQTT, pausing 500 ms after every publish. The loop ends when get returns null while the router
 * is disconnected, and after that start can launch a fresh thread. A failed publish sends the
 * message back through the router.
 */
package cn.xiaoneng.network.netcore;

import android.os.SystemClock;

import cn.xiaoneng.network.connect.mqtt.NIMMqttConnection;
import cn.xiaoneng.network.message.NIMMessage;

/**
 * 发送消息队列  NIMSender
 */

public class NIMSender  implements Runnable{
	/**
	 * Read by the run loop; start and stop write it under lifecycle.
	 */
	private boolean running       = false;
	private final byte [] lifecycle = new byte[0];
	private Thread sendThread     = null;   //发送线程
	private NIMMsgRouter nimMsgRounter ;
	private NIMMqttConnection nimMqttConnection;
	
	public NIMSender(NIMMqttConnection nimMqttConnection,NIMMsgRouter nimMsgRounter )
	{
		this.nimMsgRounter = nimMsgRounter;
		this.nimMqttConnection = nimMqttConnection;
	}
	
	//线程启停
	public void start(String threadName) 
	{
		synchronized (lifecycle) 
		{
			if (!running)
			{
				running = true;
				sendThread = new Thread(this, threadName);
				sendThread.start();
			}
		}
	}
	private void stop() 
	{
		synchronized (lifecycle)
		{
			if (running) 
			{
				running = false;
				if (!Thread.currentThread().equals(sendThread))
				{
					try
					{
						// Joins in 100 ms steps until the thread has exited.
						while (sendThread.isAlive())
						{
		        			sendThread.join(100);
		        		}	
					}
					catch (InterruptedException e)
					{	
				        e.printStackTrace();
					}
				}
			}
		    sendThread = null;
		}
	}
	
	@Override
	public void run() 
	{
		
		NIMMessage message = null;
		while (running) 
		{
			try 
			{
				message = nimMsgRounter.get();
				if(message != null)
				{
					nimMqttConnection.publish(message);
					SystemClock.sleep(500);
				}
				else
				{
					// Clearing running ends the loop and lets the next start create a new thread.
					running = false;
				}
			} catch (Exception ex) 
			{
				ex.printStackTrace();
				// A publish error puts the message back in the queue; the loop goes on.
				handleRunException(message, ex);
			}
		}
	}

	private void handleRunException(NIMMessage message, Exception ex) 
	{
		// The message is added back at the tail, behind messages already waiting; when message is
		// null, nothing is added.
		if (message != null) nimMsgRounter.sendMessage(message);
		// Spaced as after a send, so a lasting error does not spin.
		SystemClock.sleep(500);
	}
}
