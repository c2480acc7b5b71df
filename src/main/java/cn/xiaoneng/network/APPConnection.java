/*
 * Runs one application session over an MQTT connection that MQTTConnectionManager gives out for
 * the host part of the address. When the MQTT layer reports it is connected, the class publishes
 * requestServer to S/ROUTE/<app name>. A matching responseserver reply supplies the peer, will and
 * own topics and a session id, and the class then subscribes to its own and the will topics. A
 * successful subscribe acknowledgement for its own topic completes the handshake. The internal
 * stage (AT_*) drives a GlobalTimer task while the handshake is incomplete. The stage is folded
 * into a three-value app status, which the listener hears only when that status changes.
 */
package cn.xiaoneng.network;

import cn.xiaoneng.api.IAPPConnection;
import cn.xiaoneng.api.IAPPListener;
import cn.xiaoneng.utils.GlobalTimer;
import cn.xiaoneng.utils.MQTTJSON;
import cn.xiaoneng.utils.NtLog;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.fusesource.mqtt.client.QoS;
import org.json.JSONArray;

public class APPConnection implements IMQTTListener, Runnable, IAPPConnection {



	/**
	 * Handshake stages in their normal order: MQTT connecting, MQTT connected, requestServer sent,
	 * topics subscribed, own-topic subscription acknowledged.
	 */
	public static final int AT_DISCONNECTED = 0;
	public static final int AT_CONNECTING = 1;
	public static final int AT_CONNECTED = 2;
	public static final int AT_APPREQUESTING = 3;
	public static final int AT_APPSUBSCRIBING = 4;
	public static final int AT_APPCOMPLETED = 5;
	

	/**
	 * updateAppConnectStatus maps every stage before AT_APPCOMPLETED onto the connecting value.
	 */
	public static final int 			APPSTATUS_DISCONNECTED					= 0;							//应用连接断开
	public static final int 			APPSTATUS_CONNECTTING						= 1;							//应用连接中
	public static final int 			APPSTATUS_CONNECTED						= 2;							//应用已连接
	
	protected String 	_appid;
	protected String 	_userid;
	protected String 	_clientid;
	protected String 	_address;
	protected String 	_host;
	protected String 	_appname;
	private String _targetuserid;
	private String _sessionid;
	
	/**
	 * These stay null until a responseserver reply fills them. So publishWithACK does nothing
	 * before then.
	 */
	protected String _myapptopic;
	protected String _peertopic;
	protected String _peerwilltopic;
	/**
	 * Set once in the constructor from the app name.
	 */
	protected String _peerroutetopic;
	
	/**
	 * Rebuilt from each accepted reply to hold the own topic and the peer will topic.
	 */
	protected Set<String> _mysubscribetopics = new HashSet<>();
	
	protected MQTTConnection _mqtt;
	
	protected int _status = AT_DISCONNECTED;
	/**
	 * Stamped on every stage change and read by run for its 10 s staleness check.
	 */
	protected long _statusTimeStamp = 0;
	/**
	 * Start of the current attempt; 0 means no attempt is running.
	 */
	private long _startConnectingTimeStamp = 0;

	protected long _maxConnectTimeout = 5000;			//连接过程超时   -- 连接时长 
	protected long _maxRequestTimeout = 10000;		//请求超时
	
	/**
	 * The timer fires every 1 s. A stage unchanged for 10 s is handled again in run. An attempt
	 * still incomplete after 20 s makes the app status disconnected.
	 */
	private long STATUS_TIMEOUT = 1000 * 10;
	private long START_CONNECT_TIMEOUT = 1000 * 20;
	private long STATUS_TIMER_INTERVAL = 1000;
	
	protected IAPPListener _applistener = null;
	
	protected int _appstatus = APPSTATUS_DISCONNECTED;
	
	
	/**
	 * Each required argument is checked before any field is set. A missing one returns early with
	 * _appid and _mqtt still null, so connect, disconnect and publishWithACK do nothing.
	 */
	public APPConnection(String appid,String userid,
			String clientid,
			String address,
			String targetuserid,
			String sessionid,
			IAPPListener listener) {
		
		try {
			// Null target and session ids become empty strings, so they can be sent as
			// requestServer params.
			if(targetuserid == null) 	targetuserid = "";
			if(sessionid == null)		sessionid = "";
			
			if(appid == null || appid.length() <= 0)	return;
			if(userid == null || userid.length() <= 0)	return;
			if(clientid == null || clientid.length() <= 0)	return;
			if(address == null || address.length() <= 0)	return;
			if(listener == null)	return;
			
			NtLog.i_logic("APPConnection connecting! 传入参数"
					+ "  appid: " + appid 
					+ " userid: " + userid 
					+ " clientid: " + clientid 
					+ " address :" + address 
					+ " targetuserid :" + targetuserid 
					+ " sessionid :" + sessionid 
					+ " listener: " +listener.getClass().getName());
			
			_appid = appid;
			_userid = userid;
			_clientid = clientid;
			_address = address;
			_targetuserid = targetuserid;
			_sessionid = sessionid;
			
			_host = getPureHost(_address);
			_appname = getAppName(_address);
			
			NtLog.i_logic("APPConnection connecting! host: " + _host + " appName : " + _appname);
			
			_peerroutetopic = "S/ROUTE/" + _appname;
			
			if(_host == null || _host.length() <= 0) 
				return;
			
			if(_peerroutetopic == null || _peerroutetopic.length() <= 0)
				return;
			
			_myapptopic = null;
			_peertopic = null;
			_peerwilltopic = null;
			_applistener = listener;
			
			// The manager gets the client and user ids, then hands out the MQTT connection for the
			// host. This object registers on that connection as its listener.
			MQTTConnectionManager.getInstance().init(_clientid,_userid);
			_mqtt = MQTTConnectionManager.getInstance().getMQTT(_host);
			
			_mqtt.addAppConnection(this);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	
	/**
	 * A negative value leaves the current timeout unchanged; 0 is accepted.
	 */
	public void setTimeoutLong(long connecttimeout,long requesttimeout, long keepalivetimeout) {
		
		try {
			if(connecttimeout >= 0)
				_maxConnectTimeout = connecttimeout;
			
			if(requesttimeout >= 0)
				_maxRequestTimeout = requesttimeout;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
		
	/**
	 * Any value outside the six stages gets the unknown-status text.
	 */
	public static String getStatusString(int status) {
		
		switch (status) {
			case AT_DISCONNECTED:
				return "APPConnection 断开连接";
			case AT_CONNECTING:
				return "APPConnection 连接中";
			case AT_CONNECTED:
				return "APPConnection 连接建立";
			case AT_APPREQUESTING:
				return "APPConnection 请求目标服务器";
			case AT_APPSUBSCRIBING:
				return "APPConnection 订阅目标服务器";
			case AT_APPCOMPLETED:
				return "APPConnection 订阅成功，连接完成";

		}
		
		return "APPConnection 未知连接状态";

	}

	private String getAppStatusString(int appstatus) {
		
		switch (appstatus) {
			case APPSTATUS_DISCONNECTED:
				return "应用连接断开";
			case APPSTATUS_CONNECTTING:
				return "应用连接中";
			case APPSTATUS_CONNECTED:
				return "应用已连接";

		}
		
		return "应用连接状态未知";

	}
	
	/**
	 * Maps a stage to the app status and notifies the listener only when the result differs from
	 * _appstatus.
	 */
	private void updateAppConnectStatus(int status) {
		

		try {
	
			int newstatus = -1;
			
			switch (status) {
				case AT_DISCONNECTED:
					newstatus = APPSTATUS_DISCONNECTED;
					break;
				case AT_CONNECTING:
				case AT_CONNECTED:
				case AT_APPREQUESTING:
				case AT_APPSUBSCRIBING:
					newstatus = APPSTATUS_CONNECTTING;
					break;
				case AT_APPCOMPLETED:
					newstatus = APPSTATUS_CONNECTED;
					break;
				default:
					newstatus = APPSTATUS_DISCONNECTED;
					break;
			}
			
			// Past the 20 s attempt window, a stage that is still connecting counts as
			// disconnected.
			boolean btoolongtoconnect = isStartConnectingTimeout();
			if(btoolongtoconnect) {
				//连接过程超时，应用连接视为断开
				
				if(newstatus == APPSTATUS_CONNECTTING){
					newstatus = APPSTATUS_DISCONNECTED;
				}
			}
			
			// A disconnected result inside the window is not reported. The app keeps its last
			// reported status until the attempt times out. For example, AT_APPREQUESTING 25 s into
			// an attempt yields onConnectStatus(0).
			if(newstatus == APPSTATUS_DISCONNECTED ){
					if(!btoolongtoconnect) {
						return;
					}
			}
				
			//状态变化时，才提示给用户
			if(newstatus != _appstatus) {
				_appstatus = newstatus;
				//提示用户应用连接状态
				_applistener.onConnectStatus(newstatus);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	//连接状态记录，方便Timer处理
	private boolean updateConnectStatus(int status) {
		
		// The attempt clock starts on the first stage other than completion. It is touched even
		// when the stage does not change.
		if(_startConnectingTimeStamp == 0 
				&& status != AT_APPCOMPLETED){
			//过程连接计时
			_startConnectingTimeStamp = System.currentTimeMillis();
		}
		
		if(status == AT_APPCOMPLETED)
			_startConnectingTimeStamp = 0;
		
		// An unchanged stage returns false, so onConnected skips sending a second request.
		if(_status == status)	return false;
		
		if(status == AT_APPCOMPLETED){
			
			//连接完成
			GlobalTimer.getInstance().removeRunable(this);
			
		}else{
		
			// The timer keeps calling run every second until completion or disconnect removes it.
			GlobalTimer.getInstance().addRunable(this, STATUS_TIMER_INTERVAL);
			
		}

		
		_status = status;

		_statusTimeStamp = (new Date()).getTime();
		
		// Called only after _startConnectingTimeStamp is settled, so a completed stage is never
		// judged timed out.
		updateAppConnectStatus(status);
		
		return true;
		
	}

	private boolean isStartConnectingTimeout() {
		
	    long now = System.currentTimeMillis();
	    
		// Example: an attempt started at t is timed out at t+20000 or later.
		if(_startConnectingTimeStamp > 0){
			
			if(now - _startConnectingTimeStamp >= START_CONNECT_TIMEOUT)
				return true;
			
		}
		return false;
	}
	
	private String getAppName(String address) {
		
		try {
			
			String temp = null;
					
			// The name is the text after the last slash. An address with no slash, or only a
			// leading one, gives an empty name.
			int splitindex = address.lastIndexOf("/");
			if(splitindex <= 0)
				return "";
			
			temp = address.substring(splitindex + 1,address.length());
			
			return temp;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return address;
	}
	
	private String getPureHost(String address){
		
		try {
			// Double slashes are masked with the same-length ++, so the first single slash ends
			// the host and the indices still match the original address.
			String temp = address.replace("//", "++");
			
			int splitindex = temp.indexOf("/");
			if(splitindex <= 0)
				return address;
			
			temp = address.substring(0, splitindex);
			
			return temp;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return address;
	}
	
	
	@Override
	public String getAppid() {
		return _appid;
	}

	@Override
	public boolean hasSubscribeTopic(String topic) {
		
		// A null topic is never reported as subscribed.
		if(topic == null) return false;
		
		return _mysubscribetopics.contains(topic);
		
	}
	
	@Override
	public Set<String> getSubscribeTopic() {
		// Returns the field itself, so callers see later changes to it.
		return _mysubscribetopics;
	}

	/**
	 * Completes the handshake only when success is true and the acknowledged topics include this
	 * connection's own topic. Otherwise the stage stays where it was.
	 */
	@Override
	public void onSubscribeACK(boolean success, String[] topics) {
		
		try {
			
			if(topics == null || topics.length <= 0)
				return;
			
			//判断本应用是否被订阅
			boolean bfind = false;
			
			for (int i = 0; i < topics.length; i++) {
				
				String t = topics[i];
				if(t == null)	continue;
				
				if(_myapptopic.equals(t) ){
					bfind = true;
					break;
				}
				
			}
			
			if(!bfind) return;
			
			//应用已被订阅
			if(success) {
				updateConnectStatus(AT_APPCOMPLETED);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onPublishACK(boolean success, String message) {
		try {
			// Passed straight through to the application listener.
			_applistener.onPublishACK(success, message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onPublish(String topic, String message) {
		try {
			
			if(topic == null || topic.trim().length() == 0)	return;
			
			// Own topic goes to the application; the peer will topic restarts the request; any
			// other topic is parsed as a route reply.
			if(topic.equals(_myapptopic)) {
				
				_applistener.onPublish(message);
				
			}else if(topic.equals(_peerwilltopic)) {
				
				onPeerWillTopic(message);
			
			}else{
				
				onPeerRouteTopic(message);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void onPeerRouteTopic(String message) {
		
		try {
			
			NtLog.i_logic("responseserver :" + message);
				
			MQTTJSON o = new MQTTJSON(message);

			String method = o.getMethod();
			if(method == null || method.length() <= 0)
				return;
			
			method = method.trim().toLowerCase();
			
			// The method name is matched after trimming and lowercasing, so responseServer is
			// accepted too.
			if(!method.equals("responseserver"))
				return;
			
			JSONArray params = o.getParams();
			if(params == null || params.length() <= 0)
				return;
			
			String appid = params.optString(3);
			// Replies for other app ids are ignored. The params hold peer topic, will topic, own
			// topic, app id and session id, in that order.
			if(!_appid.equals(appid))	return;
			
			_peertopic = params.optString(0);
			_peerwilltopic = params.optString(1);
			_myapptopic = params.optString(2);
			_sessionid = params.optString(4);
			
			// Cleared before adding, so a repeated reply replaces the earlier topics.
			_mysubscribetopics.clear();
			_mysubscribetopics.add(_myapptopic);
			_mysubscribetopics.add(_peerwilltopic);
			
			doSubscribePeerTopic();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void onPeerWillTopic(String message) {
		
		try {
			
			// A message on the peer's will topic sends a fresh requestServer and moves the stage
			// back to AT_APPREQUESTING.
			doRequestServer();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onConnectStatus(int status) {
		
		// Only the three MQTT-level stages are acted on; other values are ignored.
		if(status == AT_DISCONNECTED){
			onDisconnected();
		}
		
		if(status == AT_CONNECTING){
			onConnecting();
		}
		
		if(status == AT_CONNECTED) {
			onConnected();
		}
	}
	
	private void doRequestServer() {
		try {
			excuteDoReqestServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}
	
	private void excuteDoReqestServer(){
		
		try {
			
			updateConnectStatus(AT_APPREQUESTING);
			
			if(_targetuserid == null) 	_targetuserid = "";
			if(_sessionid == null)		_sessionid = "";
			// The order sent is user id, client id, app id, target user id, session id. The answer
			// comes back through onPeerRouteTopic.
			String[] params = {_userid, _clientid, _appid,_targetuserid,_sessionid};
			
			NtLog.i_logic("doRequestServer: " + params.toString()  + " appid :" + _appid + " topic :" +  _peerroutetopic);
			
			MQTTJSON o = new MQTTJSON("requestServer",params);        
	       
	        String msg = o.toString();
	        
	        // Published at most once on the route topic.
	        _mqtt.publish(_appid,_peerroutetopic, msg, QoS.AT_MOST_ONCE);
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
		
}
		
	private void doSubscribePeerTopic() {
		
			try {
				
				updateConnectStatus(AT_APPSUBSCRIBING);
				
				String[] topics = new String[] { _myapptopic, _peerwilltopic };
				// The acknowledgement comes back through onSubscribeACK.
				_mqtt.subscribe(_appid,topics);
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		
	}
	
	
	private void onConnected() {

		try {

			// The request goes out only on an actual change to AT_CONNECTED.
			if(!updateConnectStatus(AT_CONNECTED))	return;
			
			doRequestServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void onDisconnected() {

		try {

			updateConnectStatus(AT_DISCONNECTED);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void onConnecting() {
		
		try {
			
			updateConnectStatus(AT_CONNECTING);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void run() {
		
		try {
			
			long now = System.currentTimeMillis();
			long detaltime = now - _statusTimeStamp;

			// Does nothing until a stage change has been stamped and 10 s have passed since then.
			if(_statusTimeStamp <= 0)	return;
			if(detaltime < STATUS_TIMEOUT)	return;
			
			//状态超时，重新执行一次
			switch (_status){
				
			case AT_DISCONNECTED:
				onDisconnected();
				break;
			case AT_CONNECTING:
				onConnecting();
				break;
			case AT_CONNECTED:
				onConnected();
				break;
			
			default:
				break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void connect() {
		try {
			
			if(_mqtt == null)	return;
			
			// Within this class, connect only sets the stage, which starts the attempt clock and
			// the timer. Later stages come from onConnectStatus.
			updateConnectStatus(AT_CONNECTING);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void disconnect() {

		try {
			
			if(_mqtt == null)	return;
			
			NtLog.e_logic("mqtt 准备断开连接");
			
			// The stage change re-adds the timer task because the stage is incomplete. So the
			// removal has to come after it, and then the MQTT connection drops this listener.
			updateConnectStatus(AT_DISCONNECTED);
			
			GlobalTimer.getInstance().removeRunable(this);
			
			_mqtt.removeAppConnection(this);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void publishWithACK(String message) {
		try {
			
			if(_appid == null || _appid.trim().length() == 0)	return;
			if(_peertopic == null || _peertopic.trim().length() == 0)	return;
			
			if(message == null || message.trim().length() == 0)	return;

			// Sent with at-least-once QoS. Blank messages, and any message before the reply sets
			// _peertopic, are dropped.
			_mqtt.publish(_appid,_peertopic, message, QoS.AT_LEAST_ONCE);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}



	@Override
	public int getConnectStatus() {
		
		// Returns the three-value app status, not the AT_ stage.
		return _appstatus;
	}



	@Override
	public String getSessionid() {
		
		// Holds the constructor value until an accepted responseserver reply overwrites it.
		return _sessionid;
	}


}
