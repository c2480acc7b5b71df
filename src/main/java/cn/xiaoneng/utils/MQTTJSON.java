package cn.xiaoneng.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the app protocol: {"method":"name","params":["...", ...]}.
 */
public class MQTTJSON {

	private String _method = null;
	private JSONArray _params = null;

	/**
	 * Text that is not such an object leaves method and params null.
	 */
	public MQTTJSON(String text) {
		try {
			JSONObject o = new JSONObject(text);
			_method = o.optString("method", null);
			_params = o.optJSONArray("params");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public MQTTJSON(String method, String[] params) {
		_method = method;
		_params = new JSONArray();
		for (String p : params)
			_params.put(p);
	}

	public String getMethod() {
		return _method;
	}

	public JSONArray getParams() {
		return _params;
	}

	@Override
	public String toString() {
		try {
			return new JSONObject().put("method", _method).put("params", _params).toString();
		} catch (JSONException e) {
			return "{}";
		}
	}
}
