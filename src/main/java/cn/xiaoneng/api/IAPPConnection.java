/*
 * Client-side contract to connect, disconnect, publish, and read status and session id.
 */
package cn.xiaoneng.api;

public interface  IAPPConnection {
	
	public void connect();
	public void disconnect();
	
	public void publishWithACK(String message);
	
	public int getConnectStatus();
	
	public String getSessionid();
	

}
