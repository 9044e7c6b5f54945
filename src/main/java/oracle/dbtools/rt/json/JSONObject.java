package oracle.dbtools.rt.json;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * An object node whose properties keep the order they were added in.
 */
public class JSONObject extends JSONNode {

	public JSONObject() {
		super(Type.OBJECT);
	}

	public <T> void add(QName name, JSONValue<T> value) {
		// Appended without lookup, so duplicate names are kept and iteration follows insertion
		// order.
		properties.add(new JSONProperty(name, value));
	}

	public Iterable<JSONProperty> properties() {
		return properties;
	}

	private final List<JSONProperty> properties = new ArrayList<>();

}
