/*
 * Runs one IM session: it builds the message creator, the HTTP and MQTT connections, the router,
 * the sender and the receiver, then drives login, keep-alive, sending with resends, and pulls that
 * fill version gaps. connect tries MQTT, waiting up to 10 s on responseLock per attempt, and
 * onConnectSuccess can end that wait early; if both links are still down once the retry budget is
 * used, it logs in over HTTP. When either link succeeds, the sender and receiver threads start and
 * the keep-alive runnable goes onto GlobalTimer. Sent messages are tracked by id in two maps,
 * which SendMsgRunnable scans to resend or drop them.
 */
package cn.xiaoneng.network.netcore;

import android.os.SystemClock;

import cn.xiaoneng.network.NIMCallback;
import cn.xiaoneng.network.config.NIMClientConfig;
import cn.xiaoneng.network.connect.http.IMHttpConnection;
import cn.xiaoneng.network.connect.mqtt.NIMMqttConnection;
import cn.xiaoneng.network.message.MessageCreater;
import cn.xiaoneng.network.message.NIMMessage;
import cn.xiaoneng.network.utils.GlobalTimer;
import cn.xiaoneng.network.utils.NLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 
 * IM 核心类  NIMManager 
 * 初始化NIMManager、连接：connect 、断开连接：disconnect、发送数据：send 接收数据：receive、定时器创建、销毁、历史消息拉取、主动重连接
 */

public class NIMManager {
	private NIMClientConfig config  = null;
	private NIMCallback nimCallback = null;
	
	public NIMMsgRouter nIMMsgRouter ;
    private NIMSender nIMSender ;
    public NIMReceiver nimReceiver ;
    private IMHttpConnection httpConnection;
    private NIMMqttConnection mqttConnection;  
    
    public boolean httpConnectSuccess ;   //短连接是否连接成功 
    /**
     * Zero-length array used only as a monitor: connect waits on it and onConnectSuccess calls
     * notifyAll on it.
     */
    private final byte responseLock[] = new byte[0];
    public boolean mqttConnectionSuccess; //长连接是否连接成功 
    public final static int STATUS_LOGIN_SUCCESS = 10; 
	public final static int STATUS_LOGIN_FAILED = 11;   
	public final static int STATUS_DISCONNECT_SUCCESS = 20;
	public final static int STATUS_DISCONNECT_FAILED = 21;
	public final static int STATUS_CONNECTION_LOST = 31 ;
	private boolean isConnecting;   //用来表示当前是否处于加锁状态，阻止多次短连接造成问题
	
	public MessageCreater creater ;
	private int  reconnectTime; //长连接重连的次数，用于判断是否创建短连接
	/**
	 * With reconnectTime starting at 0, the loop in connect makes two MQTT attempts: after the
	 * first the count is 1, and after the second it is 2, which ends the loop.
	 */
	private int maxReconnectTimes  = 2; 
	public String sessionId;    //会话的ID
	
	/**
	 * Delay handed to GlobalTimer for the keep-alive runnable; send also treats 90 s with no MQTT
	 * arrival as a dead link.
	 */
	public long kalive_timeout = 90 * 1000;
	
    private ConnectKaliveRun kaliveRun;
    //内部消息拉取的逻辑
	public static long localMaxVersion  = 0; 
	//记录用户对端最后一条消息的本地到达时间  lastMsgTime 
	public long  lastMsgTime = 0;
	/**
	 * Written by startPullMessageTask and read on the timer thread by PullMsgRunnable; 0 keeps the
	 * pull check from firing.
	 */
	public static volatile long nextCheckInterval  = 0;
	/**
	 * Static, so every NIMManager shares one pull task; startPullMessageTask does nothing while it
	 * is set.
	 */
	private static PullMsgRunnable pullMsgRun; //拉取历史消息定时器
   /*
     * 初始化NIMManager、长连接初始化部分
     */
	
	public NIMManager( NIMClientConfig config , NIMCallback nimCallback)
	{
		this.config = config;
		this.nimCallback = nimCallback;
		sessionId = "android"+System.currentTimeMillis();
		NLog.i("NIM","NIMManager  当前sessionid = "+sessionId);
		creater = new MessageCreater();
		creater.initCreater(this, config);
		
		httpConnection = new IMHttpConnection(config , this);
		mqttConnection = new NIMMqttConnection(config , this);
		nIMMsgRouter = new   NIMMsgRouter(nimCallback);
		// The sender only publishes over MQTT; the HTTP path in send calls httpConnection directly
		// and skips the router.
		nIMSender = new NIMSender(mqttConnection, nIMMsgRouter);
		nimReceiver =  new NIMReceiver(this,nIMMsgRouter);	
		
		httpConnectSuccess = false ;
		mqttConnectionSuccess = false;
		reconnectTime = 0 ;
		isConnecting = false;
		
		// Created here, but it is only scheduled once a connection reports success.
		kaliveRun = new ConnectKaliveRun();
	}


	/*
	 * 长短连接模块
	 */
	
	public void  connect()
	{
		// Returns at once while a connect is already running; onConnectFailed, onConnectSuccess and
		// the end of this one clear isConnecting.
		if (isConnecting) return ;
		isConnecting = true; 
		synchronized (responseLock)
		{
			//若连接失败则连接
			while(!mqttConnectionSuccess)
			{
				try
				{
				   	NLog.i("NIM", "IM"+"  .............创建长连接........");
					// Only starts the attempt; the result comes back through onConnectSuccess or
					// onConnectFailed.
					mqttConnection.logicConnect();
					// Waits at most 10 seconds for this attempt, less if onConnectSuccess ends the wait,
					// before it is counted as a retry.
					responseLock.wait(10000);
				} 
				catch (Exception e)
				{
					// onConnectFailed may call connect again on this thread; it passes the
					// isConnecting check because onConnectFailed clears the flag, and the monitor
					// is reentrant.
					onConnectFailed(); 
					break;
				}
				
				// Counts the attempt whether the wait timed out or was woken.
				reconnectTime ++ ; 
				if(reconnectTime >= this.maxReconnectTimes || mqttConnectionSuccess)  break;
			}
			
			// HTTP login is tried only when both links are down and the MQTT attempts are used up.
			if(!mqttConnectionSuccess && !httpConnectSuccess && reconnectTime >= maxReconnectTimes)
			{
				boolean success = this.httpConnection.login();
				NLog.i("NIM", "IM"+"  .............创建短连接........");				
				if(!success) nimCallback.onLoginStatus(STATUS_LOGIN_FAILED);
				else nimCallback.onLoginStatus(STATUS_LOGIN_SUCCESS);
			}
			isConnecting = false;
		}
	}
	public void onConnectFailed ()   // 长连接连接不成功，进行重连
	{
		mqttConnectionSuccess = false; 
		isConnecting = false;
		NLog.i("NIM", "IM"+"  .............长连接连接失败........");	
		// Each failure under the limit uses one retry and runs connect again; at the limit the
		// callback gets STATUS_LOGIN_FAILED.
		if (reconnectTime < maxReconnectTimes) 
		{
			reconnectTime++;
			connect();		
		}
		else nimCallback.onLoginStatus(STATUS_LOGIN_FAILED);
	}
	public void onConnectSuccess()   //创建接收和发送队列和消息路由，解锁长连接
	{
		mqttConnectionSuccess = true;  
		isConnecting = false;
		// Reset so that a later loss gets the full retry budget again.
		reconnectTime = 0 ;
		nIMMsgRouter.connected();      
		nIMSender.start(config.get_mqtt_clientId()); 
		nimReceiver.start(config.get_mqtt_clientId()); 
		nimCallback.onLoginStatus(STATUS_LOGIN_SUCCESS);
		// Wakes the wait in connect, whose loop then sees mqttConnectionSuccess and stops.
		synchronized (responseLock) { responseLock.notifyAll(); }  //结束connect的等待
		NLog.i("NIM","IM长连接 ................连接成功..................");
		// disconnect nulls kaliveRun, so a reconnect builds a new one here.
		if(this.kaliveRun == null) this.kaliveRun = new ConnectKaliveRun();  //创建心跳
		GlobalTimer.getInstance().addRunable(this.kaliveRun,  this.kalive_timeout); 
	}
	public void onHttpConnectSuccess()   //短连接连接成功
	{
		NLog.i("NIM","IM短连接 ..........连接成功.............");
		httpConnectSuccess=true; 	
		nIMMsgRouter.connected();
		// start does nothing on a sender or receiver that is already running, so repeated success
		// callbacks start no extra threads.
		nIMSender.start(config.get_mqtt_clientId()); 
		nimReceiver.start(config.get_mqtt_clientId()); 
		nimCallback.onLoginStatus(STATUS_LOGIN_SUCCESS);
		
		//创建心跳
		if(this.kaliveRun == null) this.kaliveRun = new ConnectKaliveRun();      //保持连接	
		GlobalTimer.getInstance().addRunable(this.kaliveRun,  this.kalive_timeout); 
	}

	private class  ConnectKaliveRun implements Runnable 
	{
		@Override
		public void run()
		{
			sendKalive();
		}
	}
	public void  disconnect()
	{
		NLog.i("NIM", "用户断开连接");	
		stopIMTimer();
		// With both flags cleared, sendKalive does nothing and later calls to send take the HTTP
		// path.
		mqttConnectionSuccess = false;
		httpConnectSuccess    =false;

		mqttConnection.initiativeDisconnect();
		
		if(this.kaliveRun != null)
		{
			 // Nulled so that the next success handler schedules a new keep-alive runnable.
			 GlobalTimer.getInstance().removeRunable(kaliveRun);
			 kaliveRun = null;
		}
		
		//消息拉取相关
		stopIMTimer();  
	}
	private void  sendKalive()
	{
		// MQTT keep-alive takes priority; HTTP keep-alive is sent only when MQTT is down and HTTP
		// is up, and with neither up nothing is sent.
		if (this.mqttConnectionSuccess) 
		{  
			mqttConnection.sendKalive(); 
		}
		else 
	      if(this.httpConnectSuccess) 
	      { 
	    	  this.httpConnection.sendKeepLive(); 
	      }
	}
	   /*
     * 发送接收模块
     */

	public void send(NIMMessage message)
	{   
		//发送之前检查一下长连接是否有效
		long now = System.currentTimeMillis();
		try
		{
			// For example, if the last MQTT arrival was 95000 ms ago, MQTT is marked down and this
			// message goes over HTTP.
			if( mqttConnection != null ) 
				if( (now - mqttConnection.last_Message_Arrive_Time) > 90*1000  ) 
					mqttConnectionSuccess = false;	
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// The message is tracked on both paths, but the checker is scheduled only on the MQTT
		// path.
		this.sendingMsgTime.put(message.getMessageid(), now);
		this.sendingMsgMap.put(message.getMessageid(), message);
		if(mqttConnectionSuccess)       //长连接发送
		{
			try
			{
				NLog.i("NIM","长连接发送");
				nIMMsgRouter.sendMessage(message);  //长连接
				// SendMsgRunnable is scheduled to run 7 s after this send.
				GlobalTimer.getInstance().addRunable(sendingRun, 7000);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		} 
		else //短连接发送
		{
			NLog.i("NIM","短连接发送");
			this.httpConnection.sendMessage(message.getType(), message);
		}
	
		// connect runs on the caller's thread and can block for up to 10 s per MQTT attempt.
		if (!mqttConnectionSuccess) //重连机制
		{
			NLog.i("NIM", "......发送消息....重试长连接......连接......");
			this.connect();
		}
	}
	
	/** 
	  * 校验消息发送情况 
	 */ 
	private SendMsgRunnable  sendingRun = new SendMsgRunnable();
	/**
	 * Both maps are keyed by message id: this one holds the send time and the other holds the
	 * message; removeSendingMsg removes from both.
	 */
	private Map<String,Long>  sendingMsgTime = new ConcurrentHashMap<String,Long>();
	private Map<String,NIMMessage> sendingMsgMap = new  ConcurrentHashMap<String, NIMMessage>();  
	private class SendMsgRunnable implements Runnable
	{
		@Override
		public void run() 
		{
			// Locks on the shared runnable itself, so two timer runs cannot scan the maps at the
			// same time.
			synchronized (this) 
			{
				// Once nothing is pending, the runnable takes itself off the timer.
				if(sendingMsgMap.size() == 0)
				{
					GlobalTimer.getInstance().removeRunable(this);
					return ;
				}
				long now = System.currentTimeMillis();
				for(Map.Entry<String,Long>  msg : sendingMsgTime.entrySet())
				{
					long sendTime = msg.getValue();
					String messageid = msg.getKey(); 
					long  dis = now -sendTime;
					// Uses the age of each entry. From 5 to 10 s it is resent through the router,
					// and from 10 s up to 20 s it is resent over HTTP. Anything 20 s and older is
					// removed; a younger one waits for a later check. For example, a check 7000 ms
					// after sending resends through the router.
					if (dis >=5000 && dis <=10000) //长连接
					{
						nIMMsgRouter.sendMessage(sendingMsgMap.get(messageid));
						NLog.i("NIM", "内部重发消息  长连接发送"+sendingMsgMap.get(messageid));
					}
					else if (  dis > 10000 && dis < 20000   )//短连接
					{
						NLog.i("NIM", "内部重发消息  短连接发送"+sendingMsgMap.get(messageid));
						httpConnection.sendMessage(sendingMsgMap.get(messageid).getType(), sendingMsgMap.get(messageid));						
					}
					else if (dis >= 20000)  //消息错误，直接删除
					{
						// The ConcurrentHashMap iterator allows removal during the scan without a
						// ConcurrentModificationException.
						removeSendingMsg(messageid);
					}
					// Pauses 100 ms per entry, so a scan of 5 pending messages holds the timer
					// thread for about 500 ms.
					SystemClock.sleep(100);
				}
			}
		}	
	}
	public void removeSendingMsg(String messageid)
	{
        // An unknown id is ignored.
        if (sendingMsgMap.containsKey(messageid))
        {
           sendingMsgMap.remove(messageid);
           sendingMsgTime.remove(messageid);
        }
	}
	/*
	 * 服务器时间
	 */
	public void  serverTime(long serverTime)
	{
		nimCallback.onServerTime(serverTime);
	}	
	
	/** 
	  * 消息接收模块
	 */
	public  synchronized void receive(NIMMessage message) 
	{
		//记录上一条消息到达的时间
		this.lastMsgTime = System.currentTimeMillis();
		NLog.i("NIM  本地最大版本号:  "+localMaxVersion);
		// Only queues the message; the receiver thread delivers it and updates localMaxVersion.
		this.nimReceiver.receive(message);
	}
	public void  pullMessage(long version)
	{
		// Asks for messages after the given version; for example, version 41 requests from 42.
		httpConnection.pullMessage(version +1 );
	}
	
	/** 
	  * 内部消息拉取逻辑
	 */
	public void  startPullMessageTask(long interval) 
	{
		if(pullMsgRun != null) return ;  
		NLog.i("NIM","interval = "+interval+"  versionid = "+localMaxVersion + " pullMsgTimeout = "+ lastMsgTime);
		// An interval of 0 leaves the task unscheduled.
		if(interval == 0) return ;
		nextCheckInterval  = interval ; 
		pullMsgRun = new PullMsgRunnable();
		GlobalTimer.getInstance().addRunable(pullMsgRun, nextCheckInterval); 
	}
	private class PullMsgRunnable implements Runnable
	{
		@Override
		public void run() 
		{
		    //计算本消息距离上一条消息时间的间隔
            	 long diff_time =  System.currentTimeMillis() - lastMsgTime;
            	 
            	 // Pulls only after at least one message has arrived and the silence is longer
            	 // than the interval. For example, with a 30000 ms interval and the last message
            	 // 45000 ms ago, it pulls from localMaxVersion + 1.
            	 if(lastMsgTime != 0 && nextCheckInterval != 0 && diff_time > nextCheckInterval)
            	 {
            		 NLog.i("NIM","拉取的历史消息   轮询拉取消息  + 最大版本号 :" +localMaxVersion );
            		 pullMessage(localMaxVersion);
            	 }
		}
	}
	public void  stopIMTimer()
	{
		if(pullMsgRun != null)
		{
			GlobalTimer.getInstance().removeRunable(pullMsgRun);
			// Clearing the field lets startPullMessageTask schedule a new task.
			pullMsgRun = null;
		}
	}
	
	/**
	   * 连接回调相关
	 */
    public void disconnectSuccess( )
    {
    	// connectLost does not notify, so a waiting get returns null only after its next wake-up,
    	// and that null ends the sender loop.
    	nIMMsgRouter.connectLost();
    	nimCallback.onLoginStatus(NIMManager.STATUS_DISCONNECT_SUCCESS);
    }
    public void disconnectFailed(Exception e)
    {
    	nIMMsgRouter.connectLost();
    	nimCallback.onLoginStatus(NIMManager.STATUS_DISCONNECT_FAILED);
    }
	public void connectionLost( Throwable cause)
	{
		// Only the flag changes; the next send goes over HTTP and calls connect.
		mqttConnectionSuccess = false;
		nimCallback.onLoginStatus(NIMManager.STATUS_CONNECTION_LOST);
	}
}
