/*
 * Gives one OneTimer with four threads, created on first use under the class lock, to everything
 * that calls getInstance.
 */
package cn.xiaoneng.utils;

/**
 * The timer that all connections share.
 */
public class GlobalTimer extends OneTimer {

	private static GlobalTimer _instance = null;

	private GlobalTimer() {
		super(4);
	}

	public static synchronized GlobalTimer getInstance() {
		if (_instance == null)
			_instance = new GlobalTimer();
		return _instance;
	}
}
