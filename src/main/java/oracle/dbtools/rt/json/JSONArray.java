/*
 * A JSON array node that, when constructed, fills its own list from the given values and offers
 * them for iteration.
 */
package oracle.dbtools.rt.json;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.rt.util.Iterables;

public class JSONArray extends JSONNode {
	public JSONArray(Iterable<JSONValue<?>> values) {
		super(Type.ARRAY);
		
		Iterables.add( this.values, values );
	}
	public Iterable<JSONValue<?>> values() {
		return values;
	}
	private final List<JSONValue<?>> values = new ArrayList<>();

}
