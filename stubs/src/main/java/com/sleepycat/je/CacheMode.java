// Stand-in for the embedded store's cache mode of a cursor (kept, not acted on: all data is in memory).
package com.sleepycat.je;

public enum CacheMode {
	/**
	 * Only DEFAULT here; the library also has modes such as EVICT_LN.
	 */
	DEFAULT
}
