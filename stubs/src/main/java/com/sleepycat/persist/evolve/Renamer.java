// Stand-in for the embedded store's mutation that gives a stored class a new name.
package com.sleepycat.persist.evolve;

public class Renamer extends Mutation {
	private static final long serialVersionUID = 1L;

	public Renamer(String fromClass, int fromVersion, String toClass) {
		super(fromClass, fromVersion, null);
		this.newName = toClass;
	}

	final String newName;
}
