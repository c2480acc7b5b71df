/*
 * Posts form fields over HTTP and keeps only the response body. Fields are URL-encoded as UTF-8,
 * then sent with both timeouts at 10 seconds and any caller headers. The body is read from the
 * error stream when the status is 400 or higher, so error bodies come back the same way as
 * successful ones. Any exception is printed and leaves the map empty. getInstance creates one
 * shared instance lazily under the class lock.
 */
package cn.xiaoneng.network.connect.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts form fields over HTTP. The result map holds the response body under "10"; it is empty
 * when the server could not be reached.
 */
public class IMHttpUitls {

	/**
	 * In milliseconds; the same 10 seconds applies to connecting and to reading.
	 */
	private static final int TIMEOUT = 10 * 1000;
	private static IMHttpUitls instance;

	public static synchronized IMHttpUitls getInstance() {
		if (instance == null) {
			instance = new IMHttpUitls();
		}
		return instance;
	}

	public Map<String, String> doPost(String url, Map<String, Object> formFields, Map<String, String> headers) {
		Map<String, String> result = new HashMap<String, String>();
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			// Fields are joined in the map's iteration order, e.g. {a:"x y", b:1} gives
			// "a=x+y&b=1"; a null value is sent as "null" because of String.valueOf.
			for (Map.Entry<String, Object> field : formFields.entrySet()) {
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// headers may be null; a header whose value is null is skipped rather than sent.
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					if (header.getValue() != null)
						connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			int code = connection.getResponseCode();
			// getErrorStream may return null, and the body then stays empty, so "10" maps to "".
			try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				if (in != null)
					in.transferTo(body);
				// The status code itself is dropped, so a caller sees a 500 body under "10" just
				// as it would a 200 body.
				result.put("10", body.toString(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			// The map stays empty here; callers tell an unreachable server apart by "10" being
			// absent.
			e.printStackTrace();
		} finally {
			// The connection is released on every path, including after an exception.
			if (connection != null)
				connection.disconnect();
		}
		return result;
	}
}
