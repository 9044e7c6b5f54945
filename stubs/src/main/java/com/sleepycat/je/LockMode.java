// Stand-in for the embedded store's lock mode of a read (accepted; reads take the store's lock).
package com.sleepycat.je;

public enum LockMode {
	/**
	 * Only DEFAULT here; the library also has modes such as RMW.
	 */
	DEFAULT
}
