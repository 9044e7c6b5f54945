// Stand-in for the embedded store's change to a stored class layout: the class, its stored version and the field (null: the class).
package com.sleepycat.persist.evolve;

import java.io.Serializable;

public abstract class Mutation implements Serializable {
	private static final long serialVersionUID = 1L;

	Mutation(String className, int classVersion, String fieldName) {
		this.className = className;
		this.classVersion = classVersion;
		this.fieldName = fieldName;
	}

	boolean is(String className, int classVersion, String fieldName) {
		return this.className.equals(className) && this.classVersion == classVersion
				&& (this.fieldName == null ? fieldName == null : this.fieldName.equals(fieldName));
	}

	private final String className;
	private final int classVersion;
	private final String fieldName;
}
