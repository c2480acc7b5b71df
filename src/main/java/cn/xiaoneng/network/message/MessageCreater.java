/*
 * Converts NIMMessage both ways: to JSON for HTTP and to protobuf for the long connection, and
 * from protobuf back again. initCreater must be called first, because both outgoing conversions
 * read the user id from the config and the session id from the manager. Null strings become ""
 * through text. On the way back, the user id and session id on the wire are not copied into the
 * message.
 */
package cn.xiaoneng.network.message;

import cn.xiaoneng.network.config.NIMClientConfig;
import cn.xiaoneng.network.message.protocal.NetWorkMessageProbuf.DocumentMessage;
import cn.xiaoneng.network.message.protocal.NetWorkMessageProbuf.NetworkMessage;
import cn.xiaoneng.network.message.protocal.NetWorkMessageProbuf.OrderMessage;
import cn.xiaoneng.network.netcore.NIMLogicManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns NIMMessage into what goes on the wire and back: protobuf for the long connection, JSON
 * for HTTP. An order (type 5) carries an orderMessage and a document (type 6) a documentMessage;
 * userid and sessionid come from the config and the manager.
 */
public class MessageCreater {

	private NIMLogicManager manager;
	private NIMClientConfig config;

	public void initCreater(NIMLogicManager manager, NIMClientConfig config) {
		this.manager = manager;
		this.config = config;
	}

	/**
	 * The type is passed separately from the message, and message may be null. Example: type 6
	 * with contentString "hi" gives
	 * {"type":6,"messageid":...,"userid":...,"sessionid":...,"documentMessage":{"contentString":"hi","targetid":...,"type":subType,"versionid":...}}.
	 */
	public JSONObject messageToJson(int type, NIMMessage message) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", type);
		// With a null message only the header fields are filled, and messageid is "".
		json.put("messageid", message == null ? "" : text(message.getMessageid()));
		json.put("userid", text(config.get_userId()));
		json.put("sessionid", text(manager.sessionId));
		if (message != null && (type == 5 || type == 6)) {
			JSONObject inner = new JSONObject();
			// An order carries getContent under "content"; a document carries getContentString
			// under "contentString".
			inner.put(type == 5 ? "content" : "contentString",
					text(type == 5 ? message.getContent() : message.getContentString()));
			inner.put("targetid", text(message.getTargetid()));
			inner.put("type", message.getSubType());
			inner.put("versionid", message.getVersionid());
			json.put(type == 5 ? "orderMessage" : "documentMessage", inner);
		}
		return json;
	}

	public NetworkMessage messageToProbuf(NIMMessage message) {
		// Protobuf builder setters reject null, so each string goes through text first.
		NetworkMessage.Builder builder = NetworkMessage.newBuilder()
				.setType(message.getType())
				.setMessageid(text(message.getMessageid()))
				.setUserid(text(config.get_userId()))
				.setSessionid(text(manager.sessionId));
		// Every other type (0, 1, 2, 8) carries only the four header fields.
		if (message.getType() == 5) {
			builder.setOrderMessage(OrderMessage.newBuilder()
					.setContent(text(message.getContent()))
					.setTargetid(text(message.getTargetid()))
					.setType(message.getSubType())
					.setVersionid(message.getVersionid()));
		} else if (message.getType() == 6) {
			builder.setDocumentMessage(DocumentMessage.newBuilder()
					.setContentString(text(message.getContentString()))
					.setTargetid(text(message.getTargetid()))
					.setType(message.getSubType())
					.setVersionid(message.getVersionid()));
		}
		return builder.build();
	}

	/**
	 * Order is checked before document; a message with neither keeps only its type and messageid,
	 * and subType and versionid stay 0.
	 */
	public NIMMessage probufToMessage(NetworkMessage networkMessage) {
		NIMMessage message = new NIMMessage();
		message.setType(networkMessage.getType());
		message.setMessageid(networkMessage.getMessageid());
		if (networkMessage.hasOrderMessage()) {
			OrderMessage order = networkMessage.getOrderMessage();
			message.setSubType(order.getType());
			message.setContent(order.getContent());
			message.setTargetid(order.getTargetid());
			message.setVersionid(order.getVersionid());
		} else if (networkMessage.hasDocumentMessage()) {
			DocumentMessage document = networkMessage.getDocumentMessage();
			message.setSubType(document.getType());
			message.setContentString(document.getContentString());
			message.setTargetid(document.getTargetid());
			message.setVersionid(document.getVersionid());
		}
		return message;
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}
}
