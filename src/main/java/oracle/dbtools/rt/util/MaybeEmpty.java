/*
 * Lets NullOrEmpty.nullOrEmpty test types other than strings, collections and arrays.
 */
package oracle.dbtools.rt.util;

public interface MaybeEmpty {
	boolean isEmpty();
}
