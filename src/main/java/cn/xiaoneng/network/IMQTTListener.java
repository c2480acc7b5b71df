/*
 * Lets the MQTT layer read an app connection's id and topics and deliver status, subscribe-ack,
 * publish-ack and message callbacks.
 */
package cn.xiaoneng.network;

import java.util.Set;

public interface IMQTTListener {
	
	public String getAppid();
	public boolean hasSubscribeTopic(String topic);
	public Set<String> getSubscribeTopic();
	
	public void onConnectStatus(int status) ;
	public void onSubscribeACK(boolean success, String[] topics) ;
	
	public void onPublishACK(boolean success, String message) ;
	public void onPublish(String topic, String message);

}
