/*
 * Keeps one lazily created client that maps each user id to a NIMLogicManager and also tracks the
 * current manager and callback. init must run first: it stores the callback, then either reuses
 * the stored manager for that user, if its MQTT or HTTP link reports success, or disconnects every
 * stored manager and registers a fresh one. connect, pulish and disconnect then act on the current
 * manager, and each returns at once when none is set.
 */
package cn.xiaoneng.network;

import android.text.TextUtils;

import cn.xiaoneng.network.config.NIMClientConfig;
import cn.xiaoneng.network.message.NIMMessage;
import cn.xiaoneng.network.netcore.NIMLogicManager;
import cn.xiaoneng.network.utils.NLogger.NLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IM客户端单例
 * @see NIMCallback
 * @see NIMMessage
 */
public class NIMClient {
	private static NIMClient nimClient;
	private NIMClient(){}

	/**
	 * 获取NIMClient单例
	 */
	public static NIMClient getInstance(){
		if(null == nimClient){
			nimClient = new NIMClient();
		}
		return nimClient;
	}
	/**
	 * userid到连接管理器的映射
	 */
	private Map<String,NIMLogicManager> conMap = new ConcurrentHashMap<String,NIMLogicManager>();
	private NIMCallback nimCallback;
	protected NIMLogicManager imManager;
	
	/**
	 * 创建连接,或者获取已存在的连接
	 * @param clientConfig
	 * @param nIMCallback
	 */
	public void init(NIMClientConfig clientConfig, NIMCallback nIMCallback){
		if(clientConfig == null || nIMCallback == null){
			return;
		}
		this.nimCallback = nIMCallback;
		String userid = clientConfig.get_userId();
		//Appkey，UserId，Token，单次连接信息
		NLogger.t("IMCC-client").i("初始化 ，配置信息：%s", clientConfig.toString());
		// An empty userid returns after the callback is stored, leaving imManager and the map
		// unchanged.
		if(TextUtils.isEmpty(userid))return;
		imManager = conMap.get(userid);//链接列表是否已经存在当前的链接
		// An existing manager is reused while its MQTT or HTTP link reports success. Otherwise
		// every stored manager is disconnected and a new one is registered under this userid.
		if(imManager==null||(!imManager.mqttConnectionSuccess&&!imManager.httpConnectSuccess)){
			clearConnection();//清理当前已有链接Map和IMManager
			createConnection(clientConfig,nIMCallback,userid);//创建链接,存入链表
		}else{
			NLogger.t("IMCC-client").i("连接已存在 ，userid：%s",userid);
		}
	}
	/**
	 * 创建链接,存入链表
	 * @param userid
	 * @param clientConfig
	 * @param nIMCallback
	 */
	public void createConnection(NIMClientConfig clientConfig, NIMCallback nIMCallback,String userid){
		NLogger.t("IMCC-client").i("创建新连接，userid：%s",userid);
		imManager = NIMLogicManager.getInstance();
		imManager.initManager(clientConfig,nIMCallback);
		conMap.put(userid, imManager);
		return;
	}
	/**
	 * 清理当前已有链接Map和IMManager
	 */
	private synchronized void clearConnection() {
		NLogger.t("IMCC-client").i("断开上一个连接"+conMap.size());
		if(conMap == null || conMap.size() == 0)return;
		// Removing entries while iterating is allowed here because ConcurrentHashMap iterators are
		// weakly consistent and do not throw ConcurrentModificationException.
		for(Map.Entry<String, NIMLogicManager> entry : conMap.entrySet()){
			NIMLogicManager nimLogicManager = entry.getValue();
			nimLogicManager.disconnectAll();
			conMap.remove(entry.getKey());
		}
    	conMap.clear();//清空
	}
	/**
	 * 连接服务器
	 */
	public void connect(){
		if(imManager == null)return;
		// A new connection attempt starts only when neither link reports success. Otherwise
		// STATUS_LOGIN_SUCCESS goes straight to the callback without contacting the server.
		if(!imManager.mqttConnectionSuccess&&!imManager.httpConnectSuccess){
			NLogger.t("IMCC-client").i("连接已存在 ，发起连接");
			imManager.connectNIM();
		}else{
			nimCallback.onLoginStatus(NIMLogicManager.STATUS_LOGIN_SUCCESS);
			NLogger.t("IMCC-client").i("连接已存在 ，直接返回成功状态 10");
		}
	}
	/**
	 * 发送消息
	 * @param message
	 */
	public void pulish(NIMMessage message){
		if(imManager == null){
			NLogger.t("IMCC-client").e("连接不存在, 发送消息 取消");
			return;
		}
		NLogger.t("IMCC-client").i("发送消息 用户调用");
		imManager.sendMessage(message);
	}
	/**
	 * 断开连接
	 */
	public void disconnect(){
		if(imManager == null)return;
		NLogger.t("IMCC-client").e("用户主动断开连接");
		imManager.disconnectAll();
		// Collection.remove on values() drops one entry holding this manager, so a later init for
		// that user creates a new one instead of reusing it.
		conMap.values().remove(imManager);
		imManager = null;	
		nimCallback.onLoginStatus(NIMLogicManager.STATUS_DISCONNECTED);
	}	
}
