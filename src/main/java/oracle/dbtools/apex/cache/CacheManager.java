package oracle.dbtools.apex.cache;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.apex.Header;
import oracle.dbtools.apex.admin.AdminConstants;
import oracle.dbtools.apex.admin.AdminManager;
import oracle.dbtools.apex.config.ApexConfig;
import oracle.dbtools.apex.config.Config;
import oracle.dbtools.apex.security.Security;
import oracle.dbtools.apex.utilities.Text;

/**
 * Singleton whose entries live in a static map. That map is a ConcurrentHashMap for the expire
 * type and a synchronized LRUCache for lru.
 */
public class CacheManager implements Closeable {
	/**
	 * Instance of the cache object
	 */
	private static CacheManager _cacheManager = null;

	/**
	 * Class wide lock guarding iteration and removal over the cache maps
	 */
	private static final Object LOCK = new Object();

	/**
	 * Minimum fraction of free memory (less one MB) of total memory before new entries are no longer cached
	 */
	private static final float THRESHOLD = 0.25F;

	private static final long MEGABYTE = 1024L * 1024L;

	private static final long DAY = 1000L * 60 * 60 * 24;

	private static final long HOUR = 1000L * 60 * 60;

	private static final long MINUTE = 1000L * 60;

	/**
	 * Seven days in milliseconds: 7 * 86,400,000 = 604,800,000.
	 */
	private static final long DEFAULT_EXPIRATION = 1000L * 60 * 60 * 24 * 7;

	private static final int DEFAULT_MAX_ENTRIES = 100;

	private static final int CACHE_TYPE_EXPIRE = 1;

	private static final int CACHE_TYPE_LRU = 2;

	/**
	 * Time to live for a cache entry in milliseconds
	 */

	private long _expire = DEFAULT_EXPIRATION;

	/**
	 * contains the max number of entries/items allowed in the cache
	 */
	private int _maxEntries = DEFAULT_MAX_ENTRIES;

	/**
	 * Identifies the type of cache mechanism
	 */
	private int _cacheType = CACHE_TYPE_LRU;

	/**
	 * Map that is used to store cache entries
	 */
	private static Map<String, CacheInfo> CACHE_MAP = null;

	/**
	 * list of procedure names eligible for caching
	 */
	private static ArrayList<String> _procedureNameList = null;

	/**
	 * Indicates if available memory has fallen below the threshold
	 */
	private boolean _isMemoryLow = false;

	private boolean _isCachingEnabled = false;

	public static CacheManager getInstance() {
		if (_cacheManager == null) {
			_cacheManager = new CacheManager();
		}

		return _cacheManager;
	}

	/**
	 * Gets the CacheInfo object of the specified key
	 */
	public CacheInfo getCacheInfo(String key) {
		// Returns null when the map is null, empty or lacks the key.
		if (CACHE_MAP != null && !CACHE_MAP.isEmpty()) {
			if (CACHE_MAP.containsKey(key)) {
				return CACHE_MAP.get(key);
			}
		}

		return null;
	}

	/**
	 * Gets the cached file based on the request path
	 */
	public File getFile(String key) {
		if (CACHE_MAP != null && !CACHE_MAP.isEmpty()) {
			if (CACHE_MAP.containsKey(key)) {
				CacheInfo cache = CACHE_MAP.get(key);

				return cache.getFile();
			}
		}

		return null;
	}

	/**
	 * Gets the list of response headers using the cache key
	 */
	public ArrayList<Header> getResponseHeaders(String key) {
		if (CACHE_MAP != null && !CACHE_MAP.isEmpty()) {
			if (CACHE_MAP.containsKey(key)) {
				CacheInfo cache = CACHE_MAP.get(key);

				return cache.getHeaders();
			}
		}

		return null;
	}

	/**
	 * Add data to the cache.
	 */
	public void add(String key, File file, ArrayList<Header> respHeaders, String procedureName) {
		if (key == null || file == null) {
			return;
		}

		// The map is created with the current _cacheType. A later type change takes effect only
		// when initCache rebuilds it through validateCache.
		if (CACHE_MAP == null) {
			if (_cacheType == CACHE_TYPE_EXPIRE) {
				CACHE_MAP = new ConcurrentHashMap<String, CacheInfo>();
			} else {
				CACHE_MAP = Collections.synchronizedMap(new LRUCache<String, CacheInfo>(_maxEntries));
			}
		}

		// checkMemory sees the size before this put, so it samples only when the existing size is
		// a multiple of 100.
		checkMemory();

		// While the low-memory flag is set the entry is dropped, and the flag is rechecked only at
		// the next multiple of 100 or reset by initCache.
		if (!isLowMemory()) {
			CacheInfo cache = new CacheInfo(key, file, respHeaders, procedureName);
			CACHE_MAP.put(key, cache);
		}
	}

	/**
	 * returns true if key exists and has been found in the map. Otherwise false is returned
	 */
	public boolean isKeyFound(String key) {
		// Always false when no procedure patterns are configured, even if the map holds the key.
		if (_procedureNameList == null || _procedureNameList.isEmpty()) {
			return false;
		}

		if (CACHE_MAP == null || CACHE_MAP.isEmpty()) {
			return false;
		}

		if (CACHE_MAP.containsKey(key)) {
			return true;
		}

		return false;
	}

	private static final ApexConfig.ChangeListener ON_CONFIG_CHANGE = new ApexConfig.ChangeListener() {
		@Override
		public void apexConfigChanged(ApexConfig newConfig) {
			getInstance().init(newConfig);
		}
	};

	public static void init() {
		ApexConfig.apexConfig().addChangeListener(ON_CONFIG_CHANGE);
	}

	private void init(ApexConfig config) {
		// Each setting falls back to its PROPERTY_DEFAULTVALUEMAP entry. Non-numeric maxEntries or
		// expiration throws NumberFormatException.
		_isCachingEnabled = Boolean.parseBoolean(config.get(AdminManager.getFullName("cache.caching"), AdminConstants.PROPERTY_DEFAULTVALUEMAP.get("cache.caching")));

		String procNameList = config.get(AdminManager.getFullName("cache.procedureNameList"), AdminConstants.PROPERTY_DEFAULTVALUEMAP.get("cache.procedureNameList"));
		String cacheType = config.get(AdminManager.getFullName("cache.type"), AdminConstants.PROPERTY_DEFAULTVALUEMAP.get("cache.type"));
		int maxEntries = Integer.parseInt(config.get(AdminManager.getFullName("cache.maxEntries"), AdminConstants.PROPERTY_DEFAULTVALUEMAP.get("cache.maxEntries")));
		long expire = Long.parseLong(config.get(AdminManager.getFullName("cache.expiration"), AdminConstants.PROPERTY_DEFAULTVALUEMAP.get("cache.expiration")));
		String duration = config.get(AdminManager.getFullName("cache.duration"), AdminConstants.PROPERTY_DEFAULTVALUEMAP.get("cache.duration"));
		String cacheDir = config.get(AdminManager.getFullName("cache.directory"), AdminConstants.PROPERTY_DEFAULTVALUEMAP.get("cache.directory"));

		initCache(procNameList, cacheType, maxEntries, expire, duration, cacheDir);
		// While there is a cache, the monitor removes its expired entries every monitorInterval minutes.
		if (CACHE_MAP != null) {
			CacheMonitor.getInstance().start(Long.parseLong(config.get(AdminManager.getFullName("cache.monitorInterval"), AdminConstants.PROPERTY_DEFAULTVALUEMAP.get("cache.monitorInterval"))));
		} else {
			CacheMonitor.getInstance().close();
		}
	}

	// these user variables store the cache settings that were last applied
	private String _userProcNameList;

	private String _userCacheType;

	private int _userMaxEntries;

	private long _userExpire;

	private String _userDuration;

	private String _userCacheDir;

	/**
	 * Initialize the cache variables from the config properties
	 */
	private void initCache(String procNameList, String cacheType, int maxEntries, long expire, String duration, String cacheDir) {
		// The raw values are stored before validation so updateCacheSettings can fall back to them
		// for keys it was not given.
		_userProcNameList = procNameList;
		_userCacheType = cacheType;
		_userMaxEntries = maxEntries;
		_userExpire = expire;
		_userDuration = duration;
		_userCacheDir = cacheDir;

		// With a null or empty list nothing below runs: type, limits, directory and map keep their
		// previous state.
		if (!createProcedureNameList(procNameList)) {
			return;
		}

		_isMemoryLow = false;
		// Any value other than "expire", in any case, selects LRU.
		_cacheType = cacheType.equalsIgnoreCase("expire") ? CACHE_TYPE_EXPIRE : CACHE_TYPE_LRU;

		if (_cacheType == CACHE_TYPE_EXPIRE) {
			// Example: expire 3 with "hours" gives 3 * 3,600,000 = 10,800,000 ms. An unknown unit
			// or expire <= 0 gives seven days.
			if (expire > 0 && duration != null && duration != "") {
				if (duration.equalsIgnoreCase("days")) {
					_expire = expire * DAY;
				} else if (duration.equalsIgnoreCase("hours")) {
					_expire = expire * HOUR;
				} else if (duration.equalsIgnoreCase("minutes")) {
					_expire = expire * MINUTE;
				} else {
					_expire = DEFAULT_EXPIRATION;
				}
			} else {
				_expire = DEFAULT_EXPIRATION; // use default of 7 days
			}
		} else {
			// Only the setting for the chosen type changes. _expire still applies in LRU mode
			// through removeExpiredItems.
			if (maxEntries > 0) {
				_maxEntries = maxEntries;
			} else {
				_maxEntries = DEFAULT_MAX_ENTRIES;// use default;
			}
		}

		CacheFile.init(cacheDir);

		// retrieve valid entries from current cache map and store in tmp map
		Map<String, CacheInfo> tmpMap = CACHE_MAP;
		// The file is read only when no map is in memory. Reading renames the file aside, so a
		// later init will not reload it.
		if (CACHE_MAP == null) {
			tmpMap = CacheFile.reloadCacheMap(false);
		}

		// Must follow the _maxEntries update, since a new LRU map is sized from it. Entries whose
		// procedure no longer matches have their files deleted.
		CACHE_MAP = validateCache(tmpMap, _cacheType);
	}

	/**
	 * Operates by locking the entire map and iterating through it. The recommendation is to periodically invoke this to maintain the map's performance.
	 */
	public void removeExpiredItems() {
		CacheInfo cache = null;
		File f = null;
		// Read once: switching caching off or close() drops the map, and without one nothing expires.
		Map<String, CacheInfo> cacheMap = CACHE_MAP;
		if (cacheMap == null) {
			return;
		}

		// removes based on expired time
		synchronized (LOCK) {
			// only one thread can remove items from map at a time, and add() puts into an LRU map
			// under the map's own lock - otherwise will encounter concurrency exceptions
			synchronized (cacheMap) {
				Iterator<CacheInfo> it = cacheMap.values().iterator();

				while (it.hasNext()) {
					cache = it.next();

					if (isExpired(cache.getCreatedTime())) {
						f = cache.getFile();

						// Each entry leaves the map before its file is deleted, so lookups stop
						// handing out the file first.
						it.remove();
						f.delete();
					}
				}
			}
		}
	}

	/**
	 * Closes the CacheManager and the map that contains all the cache information is saved to a file.
	 */
	@Override
	public void close() {
		// Saves the map, then drops it. The next initCache finds no map and reloads from the file.
		CacheFile.saveCacheMap(CACHE_MAP);
		CACHE_MAP = null;// allow GC to clear it
	}

	/**
	 * Specify if running low on memory
	 */
	private void setLowMemory(boolean value) {
		_isMemoryLow = value;
	}

	/**
	 * Indicates if memory is low
	 */
	private boolean isLowMemory() {
		return _isMemoryLow;
	}

	private long getExpireTimeMillis() {
		return _expire;
	}

	private boolean isExpired(long createdTime) {
		// Example: an entry created 8 days ago under the 7-day default has 691,200,000 >
		// 604,800,000 ms elapsed, so it is expired. Equality is not expiry.
		long elapsedTime = System.currentTimeMillis() - createdTime;

		if (elapsedTime > getExpireTimeMillis()) {
			return true;
		}

		return false;
	}

	/**
	 * Check if available memory is at threshold level after every 100 entries added to the cache
	 */
	private void checkMemory() {
		// Samples only at sizes 100, 200, 300 and so on. An empty map is skipped.
		if (CACHE_MAP == null || CACHE_MAP.isEmpty() || CACHE_MAP.size() % 100 != 0) {
			return;
		}

		// One megabyte is held back from free memory. With 1024 MB total, 300 MB free gives
		// 299/1024 ≈ 0.29, not low, and 200 MB free gives 199/1024 ≈ 0.19, low. totalMemory is the
		// current heap, not its maximum.
		long freeMem = Runtime.getRuntime().freeMemory() - MEGABYTE;
		long totalMem = Runtime.getRuntime().totalMemory();
		float pctAvailMem = (float) freeMem / (float) totalMem;

		if (pctAvailMem < THRESHOLD) {
			if (!isLowMemory()) {
				setLowMemory(true);
			}
		} else {
			if (isLowMemory()) {
				setLowMemory(false);
			}
		}
	}

	/**
	 * Returns false only for null or empty input. Names whose pattern converts to null or empty
	 * are skipped, so the list can end up empty while true is returned.
	 */
	private boolean createProcedureNameList(String p_ProcNameList) {
		String[] procNameList = null;
		boolean isSet = false;

		if (p_ProcNameList != null && !p_ProcNameList.isEmpty()) {
			procNameList = Text.commaDelimited(p_ProcNameList);

			if (_procedureNameList == null) {
				_procedureNameList = new ArrayList<>();
			} else {
				_procedureNameList.clear();
			}

			String regExStr = null;

			for (String s : procNameList) {
				regExStr = Security.convertToRegEx(s);

				if (regExStr != null && !regExStr.isEmpty()) {
					_procedureNameList.add(regExStr);
				}
			}

			isSet = true;
		}

		return isSet;
	}

	private boolean isValidProcedure(String p_procName) {
		if (_procedureNameList != null && !_procedureNameList.isEmpty()) {
			boolean found = false;

			for (String s : _procedureNameList) {
				// String.matches must match the whole name, not a part of it.
				if (p_procName.matches(s)) {
					found = true;
					break;
				}
			}

			return found;
		}

		return false;
	}

	/**
	 * Removes any cached files and the reference to these files in the cache management code
	 */
	public void cleanupCacheFiles(String cacheDir) {
		// Reloading with true deletes the map file after reading, then every listed response file
		// is deleted. The in-memory map is not touched.
		CacheFile.init(cacheDir);
		Map<String, CacheInfo> cacheMap = CacheFile.reloadCacheMap(true);

		if (cacheMap == null) {
			return;
		}

		cleanupCacheFiles(cacheMap);
	}

	/**
	 * Deletes files only, so callers clear the map entries afterwards.
	 */
	public void cleanupCacheFiles(Map<String, CacheInfo> cacheMap) {
		if (cacheMap == null || cacheMap.size() == 0) {
			return;
		}

		CacheInfo cache = null;
		File f = null;

		synchronized (LOCK) {
			// only one thread can delete cached files at a time, and add() puts into an LRU map
			// under the map's own lock
			synchronized (cacheMap) {
				Iterator<CacheInfo> it = cacheMap.values().iterator();

				while (it.hasNext()) {
					cache = it.next();

					f = cache.getFile();
					f.delete();
				}
			}
		}
	}

	/**
	 * The cache file must be checked for valid entries that should be loaded
	 * into this cache manager instance
	 */
	public Map<String, CacheInfo> validateCache(Map<String, CacheInfo> p_cachemap, int cacheType) {
		Map<String, CacheInfo> cachemap = null;

		if (cacheType == CACHE_TYPE_EXPIRE) {
			cachemap = new ConcurrentHashMap<>();
		} else if (cacheType == CACHE_TYPE_LRU) {
			cachemap = Collections.synchronizedMap(new LRUCache<String, CacheInfo>(_maxEntries));
		} else {
			// Any other type yields a null map.
			return null;
		}

		if (p_cachemap == null) {
			return cachemap;
		}

		CacheInfo cache = null;
		File file = null;

		// The current map may take puts meanwhile; add() puts into an LRU map under its own lock.
		synchronized (p_cachemap) {
			Iterator<CacheInfo> it = p_cachemap.values().iterator();

			while (it.hasNext()) {
				cache = it.next();

				if (isValidProcedure(cache.getProcedureName())) {
					cachemap.put(cache.getLookupKey(), cache);
				} else {
					file = cache.getFile();
					file.delete();
				}
			}
		}

		return cachemap;
	}

	public boolean isCachingAllowed(String uri) {
		// The procedure is the last path segment. A uri with no "/" is used whole.
		String procedureName = uri.substring(uri.lastIndexOf("/") + 1);

		if (isValidProcedure(procedureName)) {
			return true;
		} else {
			return false;
		}
	}

	public int getCacheSize() {
		if (CACHE_MAP == null) {
			return 0;
		}

		return CACHE_MAP.size();
	}

	public int getMaxEntries() {
		return _maxEntries;
	}

	public boolean updateCacheSettings(HashMap<String, String> cacheMap) {
		boolean updated = false;

		if (cacheMap.containsKey("cache.caching")) {
			boolean caching = Boolean.parseBoolean(cacheMap.get("cache.caching"));

			// Caching off drops the patterns, deletes the files and discards the map, so
			// isKeyFound returns false. _isCachingEnabled is not changed here.
			if (!caching) {// if caching is turned off, doesn't matter what other
							// attributes changed
				_procedureNameList = null;

				cleanupCacheFiles(CACHE_MAP);

				CACHE_MAP = null;
			} else { // admin is enabling caching
				if (cacheMap.containsKey("cache.procedureNameList") || cacheMap.containsKey("cache.maxEntries") || cacheMap.containsKey("cache.duration")
						|| cacheMap.containsKey("cache.expiration") || cacheMap.containsKey("cache.type")) { // admin changed some other setting

					if (cacheMap.containsKey("cache.clearCache") && CACHE_MAP != null) { // admin wants to clear the cache
						boolean isClearCache = Boolean.parseBoolean(cacheMap.get("cache.clearCache"));

						if (isClearCache) {// if clear cache checkbox is checked,
											// then clear the cache
							cleanupCacheFiles(CACHE_MAP); // delete files first

							// Files go first, then entries, under the same lock as
							// removeExpiredItems.
							synchronized (LOCK) {
								CACHE_MAP.clear(); // then remove entries from map
							}
						}
					}

					String tmpProcNameList = cacheMap.containsKey("cache.procedureNameList") ? cacheMap.get("cache.procedureNameList") : _userProcNameList;

					// Returns false only here. Any clear-cache request above has already run.
					if (tmpProcNameList == null || tmpProcNameList.isEmpty()) {
						AdminManager.adminErrorMessage("Cannot cache file due to the missing procedure name(s).");
						return false;
					}

					String tmpCacheType = cacheMap.containsKey("cache.type") ? cacheMap.get("cache.type") : _userCacheType;

					if (tmpCacheType == null || tmpCacheType.isEmpty()) {
						tmpCacheType = AdminConstants.PROPERTY_DEFAULTVALUEMAP.get("cache.type");
					}

					int tmpMaxEntries = (cacheMap.containsKey("cache.maxEntries") ? Integer.parseInt(cacheMap.get("cache.maxEntries"))
							: _userMaxEntries);

					if (tmpMaxEntries == 0 && tmpCacheType.equalsIgnoreCase("lru")) {
						tmpMaxEntries = Integer.parseInt(AdminConstants.PROPERTY_DEFAULTVALUEMAP.get("cache.maxEntries"));
					}

					long tmpExpire = (cacheMap.containsKey("cache.expiration") ? Integer.parseInt(cacheMap.get("cache.expiration")) : _userExpire);

					if (tmpExpire == 0 && tmpCacheType.equalsIgnoreCase("expire")) {
						tmpExpire = Integer.parseInt(AdminConstants.PROPERTY_DEFAULTVALUEMAP.get("cache.expiration"));
					}

					String tmpDuration = cacheMap.containsKey("cache.duration") ? cacheMap.get("cache.duration") : _userDuration;

					if (tmpDuration == null || tmpDuration.isEmpty()) {
						tmpDuration = AdminConstants.PROPERTY_DEFAULTVALUEMAP.get("cache.duration");
					}

					String tmpCacheDir = cacheMap.containsKey("cache.directory") ? cacheMap.get("cache.directory") : CacheFile.getCacheDirectory();

					if (tmpCacheDir == null || tmpCacheDir.isEmpty()) {
						tmpCacheDir = System.getProperty("java.io.tmpdir") + File.separator + Config.getMount() + File.separator + "cache";
					}
				} else { // admin enabled caching but did not change any other
							// settings
					if (cacheMap.containsKey("cache.clearCache") && CACHE_MAP != null) {
						boolean isClearCache = Boolean.parseBoolean(cacheMap.get("cache.clearCache"));

						if (isClearCache) {// if clear cache checkbox is
											// checked, then clear the cache
							cleanupCacheFiles(CACHE_MAP); // delete files first

							synchronized (LOCK) {
								CACHE_MAP.clear(); // then remove entries from map
							}
						}
					}

					// Only the directory is applied, through CacheFile, and recorded as the last
					// user value.
					if (cacheMap.containsKey("cache.directory")) {
						String tmpCacheDir = cacheMap.get("cache.directory");
						CacheFile.setFileLocation(tmpCacheDir);
						_userCacheDir = tmpCacheDir;
					}
				}
			}
		}

		// Every other path returns true, including when "cache.caching" is absent and nothing
		// changed.
		updated = true;
		return updated;
	}

	public boolean isCachingEnabled() {
		return _isCachingEnabled;
	}
}
