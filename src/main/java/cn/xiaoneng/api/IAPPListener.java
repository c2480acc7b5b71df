/*
 * Callbacks an application gets for status, incoming messages and publish acknowledgements.
 */
package cn.xiaoneng.api;

public interface IAPPListener {
	
	public void onConnectStatus(int status) ;
	public void onPublish(String message);
	public void onPublishACK(boolean success, String message) ;

}
