package oracle.dbtools.rt.json;

import javax.xml.namespace.QName;

/**
 * A name and value pair of a {@link JSONObject}.
 */
public class JSONProperty {

	/**
	 * Neither argument is checked, so either may be null; both are fixed afterwards.
	 */
	public JSONProperty(QName name, JSONValue<?> value) {
		this.name = name;
		this.value = value;
	}

	public QName name() {
		return name;
	}

	public JSONValue<?> value() {
		return value;
	}

	private final QName name;
	private final JSONValue<?> value;

}
