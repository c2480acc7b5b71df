/*
 * Keeps one MQTT client connection to a single host and shares it among several apps, each
 * registered as an IMQTTListener under its appid. A status machine in _status moves from
 * connecting through connected and subscribing to completed once the connection's own topic is
 * acknowledged. Library callbacks (onConnected, onDisconnected, onFailure, subscribe acks) and a 1
 * s OneTimer tick on run() drive it, and run() handles the 20 s timeouts and reconnects. Each
 * status change is reduced to an app status of 0, 1 or 2 and pushed to listeners only when that
 * value changes. Client calls are queued on the connection's own dispatch queue, and incoming
 * messages are routed to the apps that claim their topic.
 */
package cn.xiaoneng.network;

import android.text.TextUtils;
import android.util.Log;

import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.utils.OneTimer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.hawtdispatch.Dispatch;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;

/**
 * MQTT连接
 */
public class MQTTConnection implements Listener, Runnable
{

	// 状态信息
	public static final int ST_INIT = 0; // 初始化或未知
	public static final int ST_CONNECTING = 1; // 正在连接
	public static final int ST_CONNECTED = 2; // 连接成功
	public static final int ST_SUBSCRIBING = 3; // 订阅主题C/clientid中
	public static final int ST_CONNECTCOMPLETED = 4; // 订阅主题完成
	public static final int ST_DISCONNECTED = 5; // 连接断开

	private String _host = null;
	private String _clientid = null;
	private ConcurrentHashMap<String, IMQTTListener> _appid2listeners; // 一个连接对应多个appid，意味着这多个appid是用同一台mqtt的服务器
	/**
	 * Only updateStatus assigns this after construction, so every change also stamps
	 * _statusTimeStamp and may notify the apps.
	 */
	private int _status = ST_INIT;
	private long _statusTimeStamp =0;//记录状态变更的时间戳
	private long _startConnectingTimeStamp = 0;//记录开始连接的时间戳，在连接完成后更置0
	/**
	 * Holds the last value pushed to listeners, so updateAppStatus can skip repeats.
	 */
	private int _appstatus = ST_INIT; // 应用的状态信息 0 表示mqtt无连接 ， 1 表示正在连接中， 2 表示mqtt已经连接。
	private String _mytopic = null;
	private String _mywilltopic = null;
	private String _mywillmsg = null;
	private long STATUS_TIMER_INTERVAL = 1000;//定时器时间间隔
	private long STATUS_TIMEOUT = 20000; //20秒
	private long STARTCONNECTING_TIMEOUT = 1000*60*3;//3分钟

	private MQTT _mqtt = null;
	private CallbackConnection _callbackConnection = null; // used on its own dispatch queue only: it is not thread safe

	private final int CONNECTATTEMPTMAX = 1;
	private final long RECONNECTDELAY = 1*1000000;
	private final long RECONNECTDELAYMAX = 3*1000000;
	/**
	 * The millisecond suffix gives an id that no app listener is expected to use; subscribe acks
	 * for this id go to onSubscribeACK instead of a listener.
	 */
	private String ROOT_APPID = null; // 本连接自身订阅主题时使用的appid，其回调不转给各个app
	private OneTimer _timer = null;
	/**
	 * Set once, under the object lock, when the last app leaves; after that onConnected and
	 * onDisconnected ignore late events.
	 */
	private boolean isTodestoryThisMQTT = false;
	private boolean mConnected = false;

	public MQTTConnection(String clientid, String host)
	{
		NtLog.i_logic("MQTTConnection  进入MQTTConnection，开始初始化");
		try
		{
			// With an empty clientid or host, construction stops here: no field is set, no timer
			// exists and no connection is attempted.
			if (clientid == null || clientid.length() <= 0)
				return;
			if (host == null || host.length() <= 0)
				return;
			_host = host;
			_clientid = clientid;
			_mytopic = "C/" + _clientid;
			_mywilltopic = "S/WILL/" + _clientid;
			_mywillmsg = "{}";
			_status = ST_DISCONNECTED;
			ROOT_APPID = "MQTTCONNECTION_APPID_" + System.currentTimeMillis();
			_mqtt = null;
			_appid2listeners = new ConcurrentHashMap<String, IMQTTListener>();

			_timer = new OneTimer();

			init();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// 初始化MQTTConnection
	private void init()
	{
		try
		{
			if (_mqtt != null)
				return;

			// 定时器
			_timer.addRunable(this, STATUS_TIMER_INTERVAL);
			// _status is ST_DISCONNECTED at this point, so this is a real change: it stamps both
			// timestamps and sets the app status to 1 (connecting).
			updateStatus(ST_INIT);

			_mqtt = new MQTT();
			_mqtt.setHost(_host);
			_mqtt.setClientId(_clientid);
			_mqtt.setCleanSession(true);// 清空会话
			_mqtt.setKeepAlive((short) 180);
			_mqtt.setUserName("ntguest");// 用户名和密码
			_mqtt.setPassword("YOUR_MQTT_PASSWORD");
			_mqtt.setWillTopic(_mywilltopic);
			_mqtt.setWillMessage(_mywillmsg);
			_mqtt.setWillQos(QoS.AT_MOST_ONCE);
			_mqtt.setWillRetain(false);
			_mqtt.setVersion("3.1.1");
			_mqtt.setUseLocalHost(false);
			// With the library's own attempt counts at 0, retrying after a drop or failure is left
			// to run() on the timer.
			_mqtt.setReconnectAttemptsMax(0);
			_mqtt.setConnectAttemptsMax(0);
			_mqtt.setReconnectDelay(RECONNECTDELAY);
			_mqtt.setReconnectDelayMax(RECONNECTDELAYMAX);
			_mqtt.setReconnectBackOffMultiplier(1);
			_mqtt.setReceiveBufferSize(128 * 1024);
			_mqtt.setSendBufferSize(128 * 1024);
			_mqtt.setTrafficClass(8);
			_mqtt.setMaxReadRate(0);
			_mqtt.setMaxWriteRate(0);
			// A serial queue named after the clientid; connection callbacks run on it, and every
			// publish, subscribe and unsubscribe below is queued onto it.
			_mqtt.setDispatchQueue(Dispatch.createQueue(_clientid));

			if (isConnected()) {
				return;
			}
			// Must come after the MQTT settings are complete, since the connection is built from
			// them.
			_callbackConnection = _mqtt.callbackConnection();
			NtLog.i_logic("MQTTConnection mqtt 初始化成功   开启监听");
			_callbackConnection.listener(this);
			connect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	void connect() {
		// Only a connection that is down or just initialised may connect, so repeated timer ticks
		// cannot start a second attempt while one is pending.
		if ((_status != ST_DISCONNECTED) && (_status != ST_INIT)) {
			return;
		}
		updateStatus(ST_CONNECTING);
		NtLog.i_logic("MQTTConnection mqtt准备连接!");
		_callbackConnection.connect(new Callback<Void>() {

			@Override
			public void onSuccess(Void value) {
				// Subscribing under ROOT_APPID routes the ack to onSubscribeACK, which moves the
				// status to ST_CONNECTCOMPLETED on success.
				subscribe(ROOT_APPID, _mytopic);
				NtLog.i_logic("MQTTConnection mqtt连接成功  开始订阅   topic : " + _mytopic);
			}

			@Override
			public void onFailure(Throwable value) {
				NtLog.i_logic("MQTTConnection mqtt连接失败");
			}
		});
	}

	/**
	 * Marks the connection down, which notifies apps with 0. It then queues a retained publish of
	 * the will message and a disconnect, and drops the client, connection and timer tick.
	 */
	public void destory()
	{
		try
		{
			if (_mqtt == null)
				return;
			updateStatus(ST_DISCONNECTED);
			if (_mqtt != null)
			{
				if (_callbackConnection != null)
				{
					final CallbackConnection connection = _callbackConnection;
					// The lambda works on its own copy of the connection, so it still runs after
					// the field is set to null just below.
					connection.getDispatchQueue().execute(() -> {
					connection.publish(_mywilltopic, _mywillmsg.getBytes(), QoS.AT_MOST_ONCE, true, null);
					NtLog.i_logic("MQTTConnection mqtt 断开成功");

					connection.disconnect(new Callback<Void>()
					{
						@Override
						public void onSuccess(Void value)
						{
							NtLog.i_logic("MQTTConnection mqtt 断开成功onSuccess");
						}

						public void onFailure(Throwable value)
						{
							NtLog.i_logic("MQTTConnection mqtt 断开失败onFailure");
						}

					});
					});
					_callbackConnection = null;
				}
				_mqtt = null;
				_timer.removeRunable(this);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private String getStatusString(int status)
	{
		if (status == ST_DISCONNECTED)
		{
			return "连接断开";
		}
		else if (status == ST_CONNECTING)
		{
			return "正在连接中";
		}
		else if (status == ST_CONNECTED)
		{
			return "连接建立";
		}
		else if (status == ST_SUBSCRIBING)
		{
			return "订阅主题C/a中";
		}
		else if (status == ST_CONNECTCOMPLETED)
		{
			return "订阅完成，连接成功";
		}
		else if (status == ST_INIT)
		{
			return "连接初始状态";
		}

		return "未知连接状态";
	}

	private String getAppStatusString(int status)
	{
		if (status == 0)
		{
			return "连接断开";
		}
		else if (status == 1)
		{
			return "正在连接中";
		}
		else if (status == 2)
		{
			return "连接建立";
		}

		return "未知连接状态";
	}

	/**
	 * Gives a newly added app the current status. ST_INIT counts as 0 (disconnected) here, while
	 * updateAppStatus treats ST_INIT as 1 (connecting).
	 */
	private int getAppStatusByNetworkStatus(int networkstatus)
	{
		int appstatus = -1;
		switch (networkstatus)
		{
		case ST_INIT:
		case ST_DISCONNECTED:
			appstatus = 0;
			break;
		case ST_CONNECTING:
		case ST_CONNECTED:
		case ST_SUBSCRIBING:
			appstatus = 1;
			break;
		case ST_CONNECTCOMPLETED:
			appstatus = 2;
			break;
		default:
			appstatus = -1;
		}
		return appstatus;
	}

	/**
	 * Maps a network status to the app status and notifies every registered listener, but only
	 * when that value differs from _appstatus. For example, ST_CONNECTED followed by
	 * ST_SUBSCRIBING both map to 1, so only the first notifies.
	 */
	private void updateAppStatus(int status)
	{
		int appstatus = -1;
		switch (status)
		{
		case ST_INIT:
		case ST_CONNECTING:
		case ST_CONNECTED:
		case ST_SUBSCRIBING:
			appstatus = 1;
			break;
		case ST_DISCONNECTED:
			appstatus = 0;
			break;
		case ST_CONNECTCOMPLETED:
			appstatus = 2;
			break;
		default:
			appstatus = -1;
		}

		if (appstatus < 0)
			return;
		// A repeat is dropped, so listeners see each app status once per change.
		if (appstatus == _appstatus)
			return;
		_appstatus = appstatus;
		for (Map.Entry<String, IMQTTListener> entry : _appid2listeners.entrySet())
		{
			if (entry.getValue() == null)
			{
				continue;
			}
			// 此处全部通知
			entry.getValue().onConnectStatus(_appstatus);
		}
	}

	/**
	 * Every status change funnels through here. Setting the same status again returns at once, so
	 * the change timestamp keeps its original value and timeouts still count from the first entry
	 * into that status.
	 */
	private void updateStatus(int status)
	{
		if (_status == status)
			return;
		_statusTimeStamp =  System.currentTimeMillis();//记录状态变更的时间戳
		_status = status;
		// The start-of-connecting stamp is set on the first change that isn't completion and keeps
		// that value until completion clears it.
		if(_startConnectingTimeStamp==0&&status!=ST_CONNECTCOMPLETED){//如果开始连接的时间戳判断未被赋值
			_startConnectingTimeStamp = System.currentTimeMillis();
		}
		// Once subscribed, the timer tick is removed, so run() no longer fires until onFailure
		// adds it back.
		if(status==ST_CONNECTCOMPLETED){
			_timer.removeRunable(this);
			_startConnectingTimeStamp = 0;
		}
		// ST_CONNECTING, ST_CONNECTED, ST_SUBSCRIBING 都表示app端的状态为正在连接
		updateAppStatus(status);
	}
	/**
	 * True once the current status is at least STATUS_TIMEOUT old. For example, a change stamped
	 * at t=1000 ms reads as timed out from t=21000 ms.
	 */
	private boolean isStatusTimeout(){
		long now = System.currentTimeMillis();
		if(_statusTimeStamp>0&&(now-_statusTimeStamp)>=STATUS_TIMEOUT)
			return true;
		
		return false;
	}
	
	/**
	 * Same test against the start-of-connecting stamp with the 3 minute limit; a stamp of 0
	 * (completed) never times out.
	 */
	private boolean isStartConnectingTimeout(){
		long now = System.currentTimeMillis();
		if(_startConnectingTimeStamp>0&&(now-_startConnectingTimeStamp)>=STARTCONNECTING_TIMEOUT)
			return true;
		
		return false;
	}

	/**
	 * Called by the timer every STATUS_TIMER_INTERVAL to advance the status machine and to recover
	 * from stalls and timeouts.
	 */
	@Override
	public void run()
	{
		try
		{
			updateStatus(_status);
			if (_status == ST_CONNECTCOMPLETED) // 订阅完成，即认为连接成功
				return;
			if (_status == ST_INIT)
				return;
			switch (_status)
			{
			// The own-topic subscribe was already sent when connect succeeded; this only moves to
			// ST_SUBSCRIBING, which starts the 20 s window for its ack.
			case ST_CONNECTED:
				updateStatus(ST_SUBSCRIBING);
				break;
			// A connect that never succeeds is given up after 20 s. The ST_DISCONNECTED case then
			// waits another 20 s, so a new connect starts about 40 s after the first.
			case ST_CONNECTING://正在连接，超时后置为断开
				if(!isStatusTimeout())
					break;
				updateStatus(ST_DISCONNECTED);
				break;
			// After 20 s without an ack the status falls back to ST_CONNECTED and the own topic is
			// subscribed again. The next tick moves it back to ST_SUBSCRIBING, which restarts the
			// 20 s window.
			case ST_SUBSCRIBING://订阅，超时后回到已连接状态,并记录时间戳
				if(!isStatusTimeout())
					return;
				updateStatus(ST_CONNECTED);
				subscribe(ROOT_APPID, _mytopic);
				break;
			// After 20 s down it connects again, on a new connection: one that has failed takes no
			// second connect.
			case ST_DISCONNECTED:
				if(!isStatusTimeout())
					return;
				_callbackConnection = _mqtt.callbackConnection();
				_callbackConnection.listener(this);
				connect();
				break;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void appConnectFailed(String appid, int errorid)
	{
	}

	/**
	 * Handles acks for the connection's own topic only; acks for any other topic are ignored here.
	 */
	public void onSubscribeACK(boolean success, String topic)
	{
		try
		{
			if (topic == null)
				return;
			if (!topic.equals(_mytopic))
				return;
			if (success)
			{
				// Completion removes the timer tick and resets the start-of-connecting stamp
				// inside updateStatus.
				updateStatus(ST_CONNECTCOMPLETED);
			}
			else
			{
				// 订阅失败，盲点处理
				updateStatus(ST_CONNECTED);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void onUnsubscribeACK(boolean success, String topic)
	{
	}

	@Override
	public void onConnected()
	{
		NtLog.i_logic("MQTTConnection mqtt已经连接，_status=" + _status);
		// The flag is recorded before the destroy check, so isConnected reflects the link even
		// after this instance is being destroyed.
		mConnected = true;
		if(isTodestoryThisMQTT) {
			NtLog.i_logic("MQTTConnection onConnected 已经销毁本实例");
			return;
		}
		Log.i("mqttTest", "已连接");
		updateStatus(ST_CONNECTED);
	}

	@Override
	public void onDisconnected()
	{
		NtLog.i_logic("MQTTConnection mqtt失去连接");
		mConnected = false;
		if(isTodestoryThisMQTT) {
			NtLog.i_logic("MQTTConnection onDisconnected 已经销毁本实例");
			return;
		}
		Log.i("mqttTest", "失去连接");
		// Apps receive 0 here directly. They receive it again from updateStatus only if the app
		// status was not already 0.
		notifyMqttDisconnect(0);
		updateStatus(ST_DISCONNECTED);
	}

	@Override
	public void onFailure(Throwable value)
	{
		NtLog.i_logic("MQTTConnection mqtt连接失败");
		notifyMqttDisconnect(0);
		// A failure while already down changes nothing further; the timer keeps the tick it has.
		if (_status == ST_DISCONNECTED)
			return;
		updateStatus(ST_DISCONNECTED);
		// The failed connection's transport is stopped, else its read source keeps firing on the
		// closed socket; the timer connects a new connection later.
		_callbackConnection.transport().stop(Dispatch.NOOP);
		// The tick is added again because reaching ST_CONNECTCOMPLETED removed it, and run() is
		// what connects the new connection.
		_timer.removeRunable(this);
		_timer.addRunable(this, STATUS_TIMER_INTERVAL);
	}

	/**
	 * 通知app的mqtt连接状态
	 * 
	 * @param _mqttstatus
	 */
	private void notifyMqttDisconnect(int _mqttstatus)
	{
		// Sends the status to every app without touching _appstatus, so a later updateAppStatus
		// may repeat the same value.
		for (IMQTTListener listener : _appid2listeners.values())
		{
			if (listener == null)
			{
				continue;
			}
			listener.onConnectStatus(_mqttstatus);
		}
	}

	/*
	 * 接受服务器消息
	 */
	@Override
	public void onPublish(final UTF8Buffer utf8topic, final Buffer body, final Runnable ack)
	{
		NtLog.i_logic("MQTTConnection mqtt监听中。。。。。");
		try
		{
			// The payload is decoded with the platform default charset.
			String jsonmsg = new String(body.toByteArray());
			String topic = utf8topic.toString();
			if (TextUtils.isEmpty(topic))
				return;
			
			// For a non-null topic this set holds at most one appid: the first app found that
			// claims the topic.
			Set<String> appidset = getAppidsBySubscribeTopic(topic);
			if(appidset!=null&&appidset.size()>0){//有指定的app来接受消息
				for(String appid : appidset){
					IMQTTListener listener = _appid2listeners.get(appid);
					if(listener == null)
						continue;
					
					listener.onPublish(topic, jsonmsg);
				}
			}else{//没有指定的app，所以对其他所有的app订阅此主题的app都返回消息
				// No app claims the topic, so every registered app receives the message.
				for (IMQTTListener listener : _appid2listeners.values())
				{
					if (listener == null)
					{
						continue;
					}
					listener.onPublish(topic, jsonmsg);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The ack runs in finally, so the message is acknowledged even when a listener throws
			// or the topic is empty.
			ack.run();
		}
	}

	// 发布消息
	public void publish(final String appid, String topic, final String msg, final QoS qos)
	{
		try
		{
			// Without a live connection the call is dropped and the app gets no publish ack.
			if (_callbackConnection == null)
				return;
			if (topic == null || msg == null || qos == null)
				return;

			final CallbackConnection connection = _callbackConnection;
			// Every message is sent with the retain flag set. The app's listener is looked up when
			// the result arrives, so an app removed in the meantime gets no ack.
			connection.getDispatchQueue().execute(() -> connection.publish(topic, msg.getBytes(), qos, true, new Callback<Void>()
			{

				@Override
				public void onSuccess(Void value)
				{
					IMQTTListener listener = _appid2listeners.get(appid);
					if (listener == null)
						return;
					if (listener != null)
						listener.onPublishACK(true, msg);
				}

				@Override
				public void onFailure(Throwable value)
				{
					IMQTTListener listener = _appid2listeners.get(appid);
					if (listener == null)
						return;
					if (listener != null)
						listener.onPublishACK(false, msg);

				}
			}));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// 订阅主题
	public void subscribe(final String appid, String topic)
	{
		try
		{
			String[] topics =
			{ topic };
			subscribe(appid, topics);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	// 订阅主题
	public void subscribe(final String appid, final String[] topics)
	{
		try
		{
			if (null == topics)
				return;

			// Null and empty topics are skipped; every topic kept is subscribed at QoS
			// AT_LEAST_ONCE.
			ArrayList<Topic> subTopics = new ArrayList<Topic>();
			for (String topic : topics)
			{
				if (null == topic || 0 == topic.length())
					continue;

				subTopics.add(new Topic(topic, QoS.AT_LEAST_ONCE));
				NtLog.i_logic("MQTTConnection  topics: " + topic.toString());
			}

			if (0 == subTopics.size())
				return;

			final CallbackConnection connection = _callbackConnection;
			// The topics array in the callbacks is the caller's original one, skipped entries
			// included.
			connection.getDispatchQueue().execute(() -> connection.subscribe(subTopics.toArray(new Topic[subTopics.size()]), new Callback<byte[]>()
			{

				@Override
				public void onFailure(Throwable value)
				{
					NtLog.i_logic("MQTTConnection  mqtt 订阅失败");
					if (appid == null)
						return;
					// Own-topic acks go to onSubscribeACK one topic at a time, which ignores any
					// topic other than C/clientid.
					if (ROOT_APPID.equals(appid))
					{
						for (int i = 0; i < topics.length; i++)
						{
							String t = topics[i];
							if (t == null)
								continue;
							onSubscribeACK(false, t);
						}
					}
					else
					{
						IMQTTListener listener = _appid2listeners.get(appid);
						if (listener == null)
							return;
						// An app receives a single ack covering the whole array.
						listener.onSubscribeACK(false, topics);
					}
				}

				@Override
				public void onSuccess(byte[] qoses)
				{
					NtLog.i_logic("MQTTConnection  mqtt 订阅成功");
					if (appid == null)
						return;
					if (ROOT_APPID.equals(appid))
					{
						for (int i = 0; i < topics.length; i++)
						{
							String t = topics[i];
							if (t == null)
								continue;
							onSubscribeACK(true, t);
						}
					}
					else
					{
						IMQTTListener listener = _appid2listeners.get(appid);
						if (listener == null)
							return;
						listener.onSubscribeACK(true, topics);
					}
				}
			}));

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void unsubscribe(String appid, String topic)
	{
		try
		{
			String[] topics =
			{ topic };
			unsubscribe(appid, topics);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public void unsubscribe(final String appid, final String[] topics)
	{
		try
		{
			if (topics == null || topics.length == 0)
				return;

			ArrayList<UTF8Buffer> utf8Topics = new ArrayList<UTF8Buffer>();
			for (String topic : topics)
			{
				if (null == topic || 0 == topic.length())
					continue;
				NtLog.i_logic("MQTTConnection mqtt 反订阅topic=" + topic);
				utf8Topics.add(UTF8Buffer.utf8(topic));
			}

			// The unsubscribe result is only logged; no listener is told.
			final CallbackConnection connection = _callbackConnection;
			connection.getDispatchQueue().execute(() -> connection.unsubscribe(utf8Topics.toArray(new UTF8Buffer[utf8Topics.size()]), new Callback<Void>()
			{
				@Override
				public void onSuccess(Void value)
				{
					NtLog.i_logic("MQTTConnection mqtt 取消订阅成功");
				}

				@Override
				public void onFailure(Throwable value)
				{
					NtLog.i_logic("MQTTConnection mqtt 取消订阅失败");
				}

			}));

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * A listener whose appid is already present replaces the earlier one. The new listener is told
	 * the current status at once; for example, during ST_SUBSCRIBING it receives 1.
	 */
	public void addAppConnection(IMQTTListener listener)
	{
		try
		{
			if (listener == null)
				return;
			String appid = listener.getAppid();
			if (appid == null)
				return;
			_appid2listeners.put(appid, listener);

			int appstatus = getAppStatusByNetworkStatus(_status);
			if (appstatus >= 0)
			{
				listener.onConnectStatus(appstatus);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//获取第一个订阅了指定主题的appid
	private Set<String> getAppidsBySubscribeTopic(String topic)
	{
		// For a null topic the map's own key view is returned, so removing from that result would
		// remove apps. Otherwise a new set holds the first claiming appid, in the map's iteration
		// order.
		Set<String> appids = new HashSet<String>();
		try
		{
			if (topic == null)
				return _appid2listeners.keySet(); // 表示未知的都回调给所有
			
			for (IMQTTListener li : _appid2listeners.values())
			{
				if (li == null)
					continue;
				if(li.hasSubscribeTopic(topic)){
					if(li.getAppid()==null)
						continue;
					
					appids.add(li.getAppid());
					// The search stops at the first match, which is why onPublish hands a claimed
					// message to only one app.
					break;
				}
				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return appids;
	}

	/**
	 * 移除app
	 * 
	 * @param mlistener
	 */

	public void removeAppConnection(IMQTTListener mlistener)
	{
		try
		{
			if (_appid2listeners == null || mlistener == null)
			{
				return;
			}
			String appid = mlistener.getAppid();

			if (appid == null)
				return;
			// The app is removed before its topics are checked, so the lookup below sees only the
			// apps that remain.
			_appid2listeners.remove(appid);

			Set<String> subscribetopics = mlistener.getSubscribeTopic();
			if(subscribetopics!=null){
				for(String topic : subscribetopics){
					if(topic==null)
						continue;
					Set<String> appids = getAppidsBySubscribeTopic(topic);
					if(appids==null)
						continue;
					
					// A topic that no remaining app claims is unsubscribed for the whole
					// connection.
					appids.remove(appid);
					if(appids.size()<=0)
						unsubscribe(appid, topic);
				}
					
			}
			
			// 所有联通都结束了，mqtt自动关闭
			if (_appid2listeners.size() == 0)
			{
				// The flag and lock make sure only one caller destroys the connection and removes
				// it from the manager.
				synchronized (this)
				{
					if (isTodestoryThisMQTT)
					{
						return;
					}
					isTodestoryThisMQTT = true;
					destory();
					MQTTConnectionManager.getInstance().removeMQTT(_host);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean isConnected() {
		return mConnected;
	}

}
