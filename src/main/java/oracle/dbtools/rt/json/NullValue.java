/*
 * The private constructor keeps NULL the only instance; its wrapped value is null.
 */
package oracle.dbtools.rt.json;

/**
 * The JSON literal null.
 */
public final class NullValue extends JSONValue<Object> {

	private NullValue() {
		super(Type.NULL, null);
	}

	public static final NullValue NULL = new NullValue();

}
