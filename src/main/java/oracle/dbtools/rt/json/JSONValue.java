package oracle.dbtools.rt.json;

/**
 * A typed JSON value; a NODE value holds a {@link JSONNode}, a STRING value a String or a Reader.
 */
public class JSONValue<T> {

	public enum Type { FALSE, NODE, NULL, NUMBER, STRING, TRUE }

	/**
	 * Type and value are not checked against each other; the literal subclasses pair them.
	 */
	public JSONValue(Type type, T value) {
		this.type = type;
		this.value = value;
	}

	public Type type() {
		return type;
	}

	public T value() {
		return value;
	}

	private final Type type;
	private final T value;

}
