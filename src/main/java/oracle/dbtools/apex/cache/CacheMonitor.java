/*
 * Runs one background thread that calls CacheManager.getInstance().removeExpiredItems() once per
 * interval. start sets the interval, stops any earlier thread through close, clears the closed
 * flag and starts a fresh thread; close sets the flag and interrupts the thread so it leaves its
 * sleep and ends.
 */
package oracle.dbtools.apex.cache;

import java.io.Closeable;

public class CacheMonitor implements Closeable {
	private static final long DEFAULT_CACHE_MONITOR_INTERVAL = 1000L * 60 * 60; // 1 hour
	private static long _monitorCacheInterval = DEFAULT_CACHE_MONITOR_INTERVAL; // default - 1 hour

	private static CacheMonitor _cacheMonitor = null;

	private Thread _monitorCache = null;

	private boolean _isClose = false;

	public static CacheMonitor getInstance() {
		if (_cacheMonitor == null) {
			_cacheMonitor = new CacheMonitor();
		}

		return _cacheMonitor;
	}

	public void start(long monitorCacheInMinutes) {
		if (monitorCacheInMinutes > 0) {
			// Minutes to milliseconds: 15 gives 1000 * 60 * 15 = 900000; zero or a negative value
			// falls back to one hour.
			_monitorCacheInterval = 1000L * 60 * monitorCacheInMinutes;
		} else {
			_monitorCacheInterval = DEFAULT_CACHE_MONITOR_INTERVAL;
		}

		// Must run before the flag is cleared, since close sets it to true.
		close();// close any existing threads
		_isClose = false;

		MonitorCacheRunnable monitorCacheJob = new MonitorCacheRunnable();

		_monitorCache = new Thread(monitorCacheJob, "MonitorCacheThread");
		_monitorCache.start();
	}

	@Override
	public void close() {
		_isClose = true;

		if (_monitorCache != null) {
			if (_monitorCache.isAlive()) {
				_monitorCache.interrupt();
			}

			_monitorCache = null;
		}
	}

	private boolean isClose() {
		return _isClose;
	}

	public long getMonitorInterval() {
		return _monitorCacheInterval;
	}

	public class MonitorCacheRunnable implements Runnable {
		@Override
		public void run() {
			boolean isclosed = false;

			while (true) {
				isclosed = isClose();

				if (isclosed) {
					break;
				}

				try {
					Thread.sleep(_monitorCacheInterval); // by default it will sleep for an hour then check the cache to remove old entries.
				} catch (InterruptedException e) {
					break;
				}

				// The first sweep comes one full interval after start, and an interrupt during
				// sleep exits without sweeping.
				CacheManager.getInstance().removeExpiredItems();
			}
		}

	}
}
