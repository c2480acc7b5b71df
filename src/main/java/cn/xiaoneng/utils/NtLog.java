package cn.xiaoneng.utils;

import android.util.Log;

/**
 * Logs the connection logic through android.util.Log, one line per call.
 */
public class NtLog {

	private static final String TAG = "NtLog";

	public static void i_logic(String... msgs) {
		Log.i(TAG, join(msgs));
	}

	public static void e_logic(String... msgs) {
		Log.e(TAG, join(msgs));
	}

	private static String join(String[] msgs) {
		return msgs == null ? "" : String.join(" ", msgs);
	}
}
