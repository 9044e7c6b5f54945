// Stand-in for the embedded store's mutation that changes the stored value of a field.
package com.sleepycat.persist.evolve;

public abstract class Converter extends Mutation {
	private static final long serialVersionUID = 1L;

	protected Converter(String className, int classVersion, String fieldName) {
		super(className, classVersion, fieldName);
	}

	/**
	 * Answers the new stored value of the field from the old one.
	 */
	public abstract Object convert(Object fromValue);
}
