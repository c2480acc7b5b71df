/*
 * One IM message, held as mutable fields with plain getters and setters, which MessageCreater
 * fills and reads. Which content field counts depends on the type: content for an order (5) and
 * contentString for a document (6). Unset numbers stay 0 and unset strings stay null.
 */
package cn.xiaoneng.network.message;

/**
 * One IM message. type: 0 handshake, 1 keep-alive, 2 disconnect, 5 order, 6 document, 8 result;
 * subType is the type of the order or document inside. expire holds the time it was last sent.
 */
public class NIMMessage {

	private int type;
	private int subType;
	private String messageid;
	private String targetid;
	/**
	 * Read and written only for orders (type 5).
	 */
	private String content;
	/**
	 * Read and written only for documents (type 6).
	 */
	private String contentString;
	/**
	 * Copied into the inner order or document message in both directions.
	 */
	private long versionid;
	private long expire;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public String getMessageid() {
		return messageid;
	}

	public void setMessageid(String messageid) {
		this.messageid = messageid;
	}

	public String getTargetid() {
		return targetid;
	}

	public void setTargetid(String targetid) {
		this.targetid = targetid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentString() {
		return contentString;
	}

	public void setContentString(String contentString) {
		this.contentString = contentString;
	}

	public long getVersionid() {
		return versionid;
	}

	public void setVersionid(long versionid) {
		this.versionid = versionid;
	}

	public long getExpire() {
		return expire;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}

	@Override
	public String toString() {
		// Prints every field, including both content fields, for log lines.
		return "NIMMessage [type=" + type + ", subType=" + subType + ", messageid=" + messageid
				+ ", targetid=" + targetid + ", content=" + content + ", contentString=" + contentString
				+ ", versionid=" + versionid + ", expire=" + expire + "]";
	}
}
