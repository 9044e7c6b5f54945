package oracle.dbtools.rt.json;

/**
 * A JSON container: an object or an array.
 */
public abstract class JSONNode {

	public enum Type { ARRAY, OBJECT }

	protected JSONNode(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Fixed by the subclass at construction; JSONObject passes OBJECT.
	 */
	private final Type type;

}
