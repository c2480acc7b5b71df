/*
 * Repeats each added runnable at a fixed delay until it is removed. A map from each runnable to
 * its scheduled future lets add cancel the earlier schedule and remove cancel the current one. The
 * first run comes one interval after adding. Both methods lock the instance, so an add and a
 * remove on the same runnable cannot interleave.
 */
package cn.xiaoneng.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs each added runnable every interval until it is removed. Adding a runnable again replaces
 * its interval.
 */
public class OneTimer {

	private final ScheduledThreadPoolExecutor _executor;
	private final Map<Runnable, ScheduledFuture<?>> _tasks = new ConcurrentHashMap<Runnable, ScheduledFuture<?>>();

	public OneTimer() {
		this(1);
	}

	protected OneTimer(int threads) {
		// Daemon threads do not keep the JVM running when only the timer is left.
		_executor = new ScheduledThreadPoolExecutor(threads, r -> {
			Thread t = new Thread(r, "OneTimer");
			t.setDaemon(true);
			return t;
		});
		// an idle timer keeps no thread
		_executor.setKeepAliveTime(1, TimeUnit.SECONDS);
		_executor.allowCoreThreadTimeOut(true);
	}

	public synchronized void addRunable(final Runnable r, long intervalMs) {
		// A null runnable or an interval of zero or less is ignored without error.
		if (r == null || intervalMs <= 0)
			return;
		removeRunable(r);
		// With a fixed delay, each run starts interval ms after the previous one ends. The catch
		// is needed because scheduleWithFixedDelay stops repeating a task once it throws.
		_tasks.put(r, _executor.scheduleWithFixedDelay(() -> {
			try {
				r.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, intervalMs, intervalMs, TimeUnit.MILLISECONDS));
	}

	public synchronized void removeRunable(Runnable r) {
		if (r == null)
			return;
		ScheduledFuture<?> task = _tasks.remove(r);
		// cancel(false) lets a run that is already in progress finish.
		if (task != null)
			task.cancel(false);
	}
}
