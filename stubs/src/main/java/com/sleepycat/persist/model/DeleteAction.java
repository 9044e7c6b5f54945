// Stand-in for what the embedded store does to entities whose related entity is deleted.
package com.sleepycat.persist.model;

public enum DeleteAction {
	/** The delete fails while entities refer to it. */
	ABORT,
	/** The referring entities are deleted too. */
	CASCADE
}
