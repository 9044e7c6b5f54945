/*
 * The private constructor keeps FALSE the only instance of this literal.
 */
package oracle.dbtools.rt.json;

/**
 * The JSON literal false.
 */
public final class FalseValue extends JSONValue<Boolean> {

	private FalseValue() {
		super(Type.FALSE, Boolean.FALSE);
	}

	public static final FalseValue FALSE = new FalseValue();

}
