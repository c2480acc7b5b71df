/*
 * Talks to the IM server over short HTTP requests for three operations: handshake, publish and
 * pullmessage. Each request goes to host + "/app/" + appkey + "/<op>" as form fields action=json
 * and param=<JSON string>, with the token header. The body is read from the "10" entry of the map
 * that doPost returns. The handshake and pull results write shared state on the NIMLogicManager:
 * localMaxVersion, nextCheckInterval, lastMsgTime and httpConnectSuccess. They also start or stop
 * its pull task, and that task in turn calls back into pullMessage. Use the two-argument
 * constructor; the no-argument one leaves config and imManager null.
 */
package cn.xiaoneng.network.connect.http;

import android.text.TextUtils;
import android.util.Log;

import cn.xiaoneng.network.config.NIMClientConfig;
import cn.xiaoneng.network.message.NIMMessage;
import cn.xiaoneng.network.netcore.NIMLogicManager;
import cn.xiaoneng.network.utils.NLogger.NLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 短连接，使用Http短连接监听返回消息
 * @see IMHttpUitls
 */
public class IMHttpConnection {
	private NIMClientConfig config;//配置信息

	/**
	 * Holds the token read once in the constructor, so a later set_token on the config does not
	 * change what is sent.
	 */
	private Map<String,String> header = new HashMap<String,String>();//Header信息
	public IMHttpConnection(){}
	private NIMLogicManager imManager;//连接管理器
	//创建短连接
	public IMHttpConnection(NIMClientConfig clientConfig, NIMLogicManager nimLogicManager) {//实例化短连接Http
		this.config = clientConfig;//配置信息
		this.imManager = nimLogicManager;//连接管理器
		header.put("token", clientConfig.get_token());
		Log.i("IM参数", "传入userid: "+ clientConfig.get_userId());
	}
	private boolean isLogining = false;//是否在登录中

	/**
	 * Returns 1 while isLogining is true and 2 after any code-200 reply. It returns 0 for a null
	 * config, a missing body, any other code, or an exception, such as a missing resultMessage.
	 */
	public int shortConnectIM() {
		if(isLogining){
			return 1;
		}
		if (config == null)
			return 0;
		try {
			String host = config.get_http_serverUrl();//服务器地址
			String siteId = config.get_appkey();//appkey
			String pigeonUrl = host + "/app/" + siteId + "/handshake";

			JSONObject handshakeMsg = imManager.creater.messageToJson(0, null);
			NLogger.t("IMCC-短连接").e("短连接 参数: %s", handshakeMsg.toString());

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("action", "json");
			map.put("param", handshakeMsg.toString());
			// A null body means the request produced no response text, and the handshake counts as
			// failed.
			String result = IMHttpUitls.getInstance().doPost(pigeonUrl, map, header).get("10");
			if(result == null){
				return 0;
			}
			NLogger.t("IMCC-短连接").i("短连接 url: %s, result: %s", pigeonUrl, result);
			JSONObject jsonResult = new JSONObject(result);
			if (jsonResult.optInt("code") != 200) {
				return 0;
			} else {
				// Both "data" and resultMessage.content are JSON encoded as strings, so each one
				// is parsed again.
				String data = jsonResult.getString("data");
				JSONObject dataJson = new JSONObject(data);
				JSONObject resJson = dataJson.optJSONObject("resultMessage");
				String content = resJson.optString("content","");
				if(!TextUtils.isEmpty(content)){
					JSONObject json = new JSONObject(content);
					// The server may omit the interval, in which case 7000 ms is used.
					long nextCheckInterval = json.optLong("nextCheckInterval", 7000L);
					imManager.lastMsgTime = System.currentTimeMillis();
					long version = json.optLong("versionid",0L);
					// On the first handshake the server version is taken without pulling, e.g.
					// local 0 and server 120 gives local 120. On later handshakes it pulls from
					// the stored version, e.g. from 120.
					if(0 == imManager.localMaxVersion){

						imManager.localMaxVersion = version;//取最大版本号
					}else{//pull message
						imManager.pullMessage(imManager.localMaxVersion);
					}
					imManager.startPullMessageTask(nextCheckInterval);//按服务器给出的间隔拉取消息

				}
				// Returns 2 even when content is empty, but in that case the pull task is not
				// started.
				return 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The message is null, so sendMessage does not inspect the reply.
	 */
	public void sendKeepLive() {
		sendMessage(1, null);
	}
	/**
	 * Retry counter that is shared across calls and the recursive resend. It goes back to 0 after
	 * a success or after the retry loop ends.
	 */
	private int count = 0;
	/**
	 * Being synchronized allows only one publish at a time, and the recursive resend re-enters the
	 * same lock.
	 */
	public synchronized void sendMessage(int msgType, final NIMMessage message) {
		try {
			String host = config.get_http_serverUrl();
			String siteId = config.get_appkey();
			String pigeonUrl = host + "/app/" + siteId + "/publish";//发送消息地址
			JSONObject docMsg = imManager.creater.messageToJson(msgType,
					message);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("action", "json");
			map.put("param", docMsg.toString());
			Map<String,String> resultMap = IMHttpUitls.getInstance().doPost(pigeonUrl, map, header);
			String result = resultMap.get("10");
			NLogger.t("IMCC-短连接").i("短连接发送消息 result ：%s ；参数: %s ；URL：%s",resultMap.toString(), docMsg.toString(), pigeonUrl);
			/**
			 * 服务器返回code=200表示发送成功，
			 * 成功时向本地投递订单消息，并更新下一次拉取消息的时间
			 * */
			if(!TextUtils.isEmpty(result) && null != message){
				// The reply is only inspected when there is a body and a real message was sent.
				try {
					JSONObject json = new JSONObject(result);
					int code = json.optInt("code", 0);
					if(code != 200){//发送失败
						imManager.stopKalive();//连接断开，关闭并尝试重新连接
						// Makes up to 3 handshake attempts, sleeping 5 s after each failure while
						// holding the lock. Because count is not reset before the resend, a
						// failing resend has fewer tries left. For example, if the first handshake
						// succeeds at count 1, the inner loop gets only 2 attempts.
						while(count < 3){
							int login = shortConnectIM();
							count ++;
							NLogger.t("IMCC-短连接").e("短连接发送消息 发送失败, 5秒后重发, 重发次数: %s", count);
							if(login == 2){
								// The resend uses the message's own type, not msgType.
								sendMessage(message.getType(),message);
								break;
							}else{
								Thread.sleep(5000);
							}
						}	
						count = 0;
						return ;
					}
					// On code 200 a local order message (type 5, subType 41) targeting the sent
					// message id is delivered.
					NIMMessage orderMessage = new NIMMessage();
					orderMessage.setTargetid(message.getMessageid());
					orderMessage.setType(5);
					orderMessage.setSubType(41);//订单消息标志
					imManager.receiveMessage(orderMessage);
					count = 0;
					try {
						// The pull task is only restarted when the reply carries a new interval.
						if(json.has("nextCheckInterval")){
							imManager.nextCheckInterval = json.optLong("nextCheckInterval");
							imManager.startPullMessageTask(imManager.nextCheckInterval);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Copies every entry with a non-empty key into a JSON object and posts it to pullmessage. It
	 * returns the body, or null on an exception or when there is no "10" entry.
	 */
	public String post(Map<String, Object> param){
		try {
			JSONObject jso = new JSONObject();
			for(Map.Entry<String,Object> entry:param.entrySet()){
				if(!TextUtils.isEmpty(entry.getKey()))
					jso.put(entry.getKey(), entry.getValue());
			}
			String content = jso.toString();
			String url =  config.get_http_serverUrl()+"/app/"
					+config.get_appkey()+"/pullmessage";	
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("action", "json");
			map.put("param", content);
			String string = IMHttpUitls.getInstance().doPost(url, map, header).get("10");

			NLogger.t("IMCC-拉取消息").i("拉取历史消息的URL：%s ",url);

			NLogger.t("IMCC-拉取消息").i("拉取历史消息的content ：%s ",string);

			return string;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * On code 200 it dispatches each entry of "data" by type: 5 is an order message, 6 is a
	 * document message, and 8 with subtype 67 updates the version and interval. Other codes just
	 * return. An empty body, or one without "code", marks the HTTP connection failed and stops the
	 * pull task.
	 */
	public void pullMessage(long localMaxVersion){
		Map<String,Object> param = new HashMap<String,Object>();
		param.put("userid", config.get_userId());
		Log.i("IM参数", "拉取userid: "+ config.get_userId());
		// The server resumes from this version.
		param.put("versionid", localMaxVersion);
		param.put("fromate", 0);
		param.put("from", "ard");
		param.put("sessionid", imManager.sessionId);
		try {
			NLogger.t("IMCC-拉取消息").i("拉取历史消息的params：%s ",param.toString());

			String str = post(param);

			if(!TextUtils.isEmpty(str) && str.contains("code")){
				JSONObject json = new JSONObject(str);
				int code = json.optInt("code");
				if(200 != code){
					return;
				}
				JSONArray jsa = json.optJSONArray("data");
				int j = jsa.length();
				for(int i = 0; i < j ; i ++){
					JSONObject message = jsa.getJSONObject(i);
					int messageType = message.optInt("type");
					if(5 == messageType){//order消息
						JSONObject ordJson = message.optJSONObject("orderMessage");
						NIMMessage orderMessage = new NIMMessage();
						orderMessage.setContent(ordJson.optString("content", ""));
						orderMessage.setTargetid(ordJson.optString("targetid", ""));
						orderMessage.setType(5);
						orderMessage.setSubType(ordJson.optInt("type", 0));
						orderMessage.setVersionid(ordJson.optLong("versionid", 0));
						imManager.receiveMessage(orderMessage);
						NLogger.t("IMCC-拉取消息").i("拉取的order历史消息版本号versionid: %s", ordJson.optLong("versionid", 0)); 
					}else if(6 == messageType){//document消息
						JSONObject docJson = message.optJSONObject("documentMessage");
						NIMMessage documentMessage = new NIMMessage();
						documentMessage.setType(6);
						documentMessage.setContentString(docJson.optString("contentString", ""));
						// The message id comes from the outer entry, while the other fields come
						// from documentMessage.
						documentMessage.setMessageid(message.optString("messageid", ""));
						documentMessage.setSubType(docJson.optInt("type"));
						documentMessage.setVersionid(docJson.optLong("versionid",0));
						imManager.receiveMessage(documentMessage);
						NLogger.t("IMCC-拉取消息").i("拉取的document历史消息版本号versionid: %s", docJson.optLong("versionid", 0)); 
					}else if(8 == messageType){//result消息，其中包含拉取消息时间的更新
						JSONObject resJson = message.optJSONObject("resultMessage");
						int type = resJson.optInt("type");
						if(67 == type){
							JSONObject content = new JSONObject(resJson.optString("content"));
							long maxVersion = content.optLong("maxVersion",0);
							// The version only moves upward: with local 150 and maxVersion 120, it
							// stays 150.
							if(imManager.localMaxVersion<maxVersion){
								imManager.localMaxVersion = maxVersion;
							}
							// The interval is only stored here and falls back to 5000 ms; the pull
							// task is not restarted.
							imManager.nextCheckInterval = content.optLong("nextCheckInterval", 5000L);
							NLogger.t("IMCC-拉取消息").i("拉取的内容: %s ",resJson.toString());
							NLogger.t("IMCC-拉取消息").i("重置当前最大本地版本号 %s",maxVersion);

						}					
					}
				}
				Thread.sleep(50);
			}else {
				imManager.httpConnectSuccess = false;
				imManager.stopPullMsgTask();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
