// Stand-in for the embedded store's environment settings.
package com.sleepycat.je;

public class EnvironmentConfig {
	boolean allowCreate;

	public void setAllowCreate(boolean allowCreate) {
		this.allowCreate = allowCreate;
	}

	/**
	 * The stand-in's environment is always transactional.
	 */
	public void setTransactional(boolean transactional) {
	}
}
