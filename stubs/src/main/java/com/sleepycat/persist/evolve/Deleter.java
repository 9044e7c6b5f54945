// Stand-in for the embedded store's mutation that drops a stored field.
package com.sleepycat.persist.evolve;

public class Deleter extends Mutation {
	private static final long serialVersionUID = 1L;

	public Deleter(String className, int classVersion, String fieldName) {
		super(className, classVersion, fieldName);
	}
}
