// Stand-in for the embedded store's secondary key relationships: ONE_TO_ONE keys are unique.
package com.sleepycat.persist.model;

public enum Relationship {
	MANY_TO_ONE, ONE_TO_ONE
}
