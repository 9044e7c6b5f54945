// Stand-in for the embedded store's environment: a folder that the entity stores write their files to.
package com.sleepycat.je;

import java.io.File;

public class Environment {
	/**
	 * The library never creates envHome and fails if it is missing; here allowCreate makes the
	 * folder.
	 */
	public Environment(File envHome, EnvironmentConfig config) {
		if (config != null && config.allowCreate) {
			envHome.mkdirs();
		}
		this.home = envHome;
	}

	/**
	 * A null parent begins a top-level transaction.
	 */
	public Transaction beginTransaction(Transaction parent, TransactionConfig config) {
		return new Transaction(parent);
	}

	public File getHome() {
		return home;
	}

	/**
	 * Nothing is pending: the stores write their files when a transaction commits.
	 */
	public void close() {
	}

	private final File home;
}
