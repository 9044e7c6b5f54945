// Stand-in for the embedded store's entity store settings.
package com.sleepycat.persist;

import com.sleepycat.persist.evolve.Mutations;

public class StoreConfig {
	/**
	 * The stand-in always creates its store; the file is written at the first commit.
	 */
	public void setAllowCreate(boolean allowCreate) {
	}

	/**
	 * The stand-in's store is always transactional.
	 */
	public void setTransactional(boolean transactional) {
	}

	public void setMutations(Mutations mutations) {
		this.mutations = mutations;
	}

	Mutations mutations;
}
