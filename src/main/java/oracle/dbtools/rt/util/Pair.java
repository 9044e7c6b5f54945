/*
 * Holds two values fixed at construction; the static pair method lets the compiler infer both type
 * parameters from its arguments.
 */
package oracle.dbtools.rt.util;

/**
 * An immutable pair of values.
 */
public class Pair<A, B> {

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A first() {
		return first;
	}

	public B second() {
		return second;
	}

	public static <A, B> Pair<A, B> pair(A first, B second) {
		return new Pair<A, B>(first, second);
	}

	private final A first;
	private final B second;
}
