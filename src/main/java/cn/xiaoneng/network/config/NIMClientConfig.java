/*
 * Holds the settings a client needs at startup (user identity, app key, token, device, HTTP server
 * and MQTT broker addresses, IP, MQTT client id and a local max version) as mutable fields with
 * plain getters and setters. Most string fields default to empty strings, while user name,
 * portrait URI and MQTT client id start as null. Callers fill it before handing it to the
 * connection code, which reads it through the getters.
 */
package cn.xiaoneng.network.config;

/**
 * 客户端程序初始化的时候需要参数
 * 例如服务端地址，当前用户信息等，
 * 此类用来封装初始化参数
 */
public class NIMClientConfig {
	/**
	 * Defaults to 0 until set; no value is checked or mapped here.
	 */
	public int getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}

	/**连接方式*/
	private int connectionType = 0;
 	/**用户ID*/
	private String _userId ="";
	/**用户姓名*/
	private String _userName;
	/**该IM服务对应唯一的appKey*/
	private String _appkey ="";
	/**用户身份的唯一表示*/
	private String _token="";
	/**用户头像*/
	private String _portraitUri;
	/**客户端设备的识别码*/
	public Device _device = new Device();
	/**IM的http服务器端地址*/
	private String _http_serverUrl ="";
	/**mqtt服务器地址*/
	private String _mqtt_brokerUrl ="";
	/**IP地址*/
	private String ip ="";
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	//本地最大版本号
	public volatile long _localMaxVersion = 0;
	/**
	 * Has no default, so it stays null until set_mqtt_clientId is called.
	 */
	private String _mqtt_clientId;
	public long get_localMaxVersion() {
		return _localMaxVersion;
	}
	public String get_mqtt_clientId() {
		return _mqtt_clientId;
	}

	public String get_http_serverUrl() {
		return _http_serverUrl;
	}

	public String get_userId() {
		return _userId;
	}

	public String get_userName() {
		return _userName;
	}

	public void set_userName(String _userName) {
		this._userName = _userName;
	}

	public String get_appkey() {
		return _appkey;
	}

	public void set_appkey(String _appkey) {
		this._appkey = _appkey;
	}

	public String get_token() {
		return _token;
	}

	public void set_token(String _token) {
		this._token = _token;
	}

	public String get_portraitUri() {
		return _portraitUri;
	}

	public void set_portraitUri(String _portraitUri) {
		this._portraitUri = _portraitUri;
	}

	public Device get_device() {
		return _device;
	}

	/**
	 * Replaces the Device created at field initialisation; no null check is made, so null is
	 * stored as given.
	 */
	public void set_device(Device _device) {
		this._device = _device;
	}

	public String get_mqtt_brokerUrl() {
		return _mqtt_brokerUrl;
	}

	public void set_mqtt_brokerUrl(String _mqtt_brokerUrl) {
		this._mqtt_brokerUrl = _mqtt_brokerUrl;
	}

	public void set_userId(String _userId) {
		this._userId = _userId;
	}

	public void set_http_serverUrl(String _http_serverUrl) {
		this._http_serverUrl = _http_serverUrl;
	}
	/**
	 * The field is volatile, so a value written here by one thread is seen by later reads on other
	 * threads.
	 */
	public void set_localMaxVersion(long _localMaxVersion) {
		this._localMaxVersion = _localMaxVersion;
	}

	public void set_mqtt_clientId(String _mqtt_clientId) {
		this._mqtt_clientId = _mqtt_clientId;
	}

	/**
	 * A null or empty token is printed as is, while any other token prints as "***", e.g. "abc"
	 * shows "***". connectionType is the only field not included.
	 */
	@Override
	public String toString() {
		// token不输出明文
		return "NIMClientConfig [_userId=" + _userId + ", _userName="
				+ _userName + ", _appkey=" + _appkey + ", _token="
				+ (_token == null || _token.isEmpty() ? _token : "***")
				+ ", _portraitUri=" + _portraitUri + ", _device=" + _device
				+ ", _http_serverUrl=" + _http_serverUrl + ", _mqtt_brokerUrl="
				+ _mqtt_brokerUrl + ", ip=" + ip + ", _localMaxVersion="
				+ _localMaxVersion + ", _mqtt_clientId=" + _mqtt_clientId + "]";
	}

}
