// Stand-in for the embedded store's named sequence that assigns primary keys, starting at 1.
package com.sleepycat.je;

import java.io.Serializable;

public class Sequence implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Answers the next value and moves on by delta; not undone when the transaction aborts.
	 */
	public synchronized long get(Transaction txn, int delta) {
		long value = next;
		next += delta;
		return value;
	}

	private long next = 1;
}
