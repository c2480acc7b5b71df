/*
 * FIFO queue between NIMManager.send and the NIMSender thread. sendMessage appends under queueLock
 * and wakes the waiter, and get blocks until a message is present, returning null while the router
 * is marked disconnected. Received messages bypass the queue and go straight to the callback.
 */
package cn.xiaoneng.network.netcore;

import cn.xiaoneng.network.NIMCallback;
import cn.xiaoneng.network.message.NIMMessage;

import java.util.UUID;
import java.util.Vector;

/** 
 * 发送消息队列  NIMMsgRouter 
 * 将消息队列组织好，通过nimCallback进行消息接收的回调
 */

public class NIMMsgRouter {
	
	private boolean connected = false;	             
	private NIMCallback nimCallback = null;
	private Vector<NIMMessage> willSendingMessages;    //等待发送的消息队列
	/**
	 * Monitor for the wait in get and the notifyAll in sendMessage.
	 */
	private final byte queueLock[] = new byte[0]; 
	
	protected NIMMsgRouter( NIMCallback nimCallback )
	{
		this.nimCallback = nimCallback;
		willSendingMessages = new Vector<NIMMessage>();
	}

	/**
	 * Get the next message which need to be sent
	 */
	protected NIMMessage get( )
	{
		NIMMessage message = null;
		synchronized (queueLock)
		{
           //如果没有要等待发送的消息则等待
		   while(message == null)
		   {
			   if ( this.willSendingMessages.isEmpty())
			   {
				  try
				  {
					// Waits with no timeout, so only a notifyAll from sendMessage or an interrupt
					// wakes it.
					queueLock.wait();
				  } catch (InterruptedException e)
				  {
					e.printStackTrace();
				  }
			   }
			   // Checked after every wake-up; the null return stops the sender, and any queued
			   // messages remain for a later get.
			   if(!connected)  return null;   //连接断开时返回为空
			   if(!this.willSendingMessages.isEmpty())
			   {
				   message = this.willSendingMessages.elementAt(0);
				   // Taking from the head keeps messages in the order they were added.
				   willSendingMessages.removeElementAt(0);
			   }
		   }
		}
		return message;
	}
	
    /** notify upper layer */
	protected void notifySent(NIMMessage message) {
	}
	
	public void sendMessage( NIMMessage message )
    {
    	if ( message.getMessageid() == null )
    	{
    		// A random fallback id, so two messages queued in the same millisecond differ.
    		message.setMessageid(UUID.randomUUID().toString());
    	}
    	synchronized (queueLock)
		{
    		 willSendingMessages.addElement(message);
		     // Wakes a get that is blocked on the empty queue.
		     queueLock.notifyAll();
		}

    }
    /** 消息转发  */
	public void notifyReceivedMsg( NIMMessage message ) throws RuntimeException
	{
		// A null message is dropped without calling the callback.
		if (message == null) return;

		nimCallback.onMessageArrived(message);
	}
	
	/** connect success */
	public void connected()
	{
		connected = true;
	}
	  /** connect lost */
	public void connectLost()
	{
		connected = false;
	}
	
}
