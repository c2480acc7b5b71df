package cn.xiaoneng.network;

import cn.xiaoneng.network.message.NIMMessage;

/**
 * What NIMClient tells the app: login status (10 logged in, 11 failed, 20 disconnected), the
 * outcome of each sent message, and each message that arrives.
 */
public interface NIMCallback {

	void onLoginStatus(int status);

	void onMessageSendStatus(String messageid, boolean success);

	void onMessageArrived(NIMMessage message);
}
