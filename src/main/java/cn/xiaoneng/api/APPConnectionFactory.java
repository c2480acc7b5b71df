/*
 * Builds APPConnection objects behind the IAPPConnection interface. The first overload makes the
 * app id from a SecureRandom long. The second uses the caller's app id and returns null if
 * construction throws.
 */
package cn.xiaoneng.api;

import cn.xiaoneng.network.APPConnection;

import java.security.SecureRandom;

public class APPConnectionFactory {
		
	public static IAPPConnection createAppConnection(String userid,
			String clientid, 
			String address, 
			String targetuserid,
			String sessionid,
			IAPPListener listener){
		
		    SecureRandom r = new SecureRandom ();
	        // Any 64-bit value can come out, so the decimal id string may start with a minus sign.
	        Long l = r.nextLong ();
	        String appid = l.toString();
	        
	        return new APPConnection(appid,userid,clientid,address,targetuserid,sessionid,listener);
	}
	
	public static IAPPConnection createAppConnection(String appid,String userid,
			String clientid,
			String address,
			String targetuserid,
			String sessionid,
			IAPPListener listener){
		
		try {
			return new APPConnection(appid,userid,clientid,address,targetuserid,sessionid,listener);
		} catch (Exception e) {
			return null;
		}
		
	}

}
