/*
 * The private constructor keeps TRUE the only instance of this literal.
 */
package oracle.dbtools.rt.json;

/**
 * The JSON literal true.
 */
public final class TrueValue extends JSONValue<Boolean> {

	private TrueValue() {
		super(Type.TRUE, Boolean.TRUE);
	}

	public static final TrueValue TRUE = new TrueValue();

}
