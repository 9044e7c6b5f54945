/*
 * Builds an in-memory JSON tree and serializes it to text. The static factories o() and a() create
 * a builder whose root is an object or an array. p() adds named properties to an object root, and
 * the v() overloads wrap Java values as JSONValue instances, nesting other builders as NODE
 * values. render walks the tree depth-first into a JSONFormatter, so toString and toByteArray
 * share one writing path through a StringBuilder.
 */
package oracle.dbtools.rt.json;

import java.io.Reader;
import java.lang.reflect.Array;
import java.nio.charset.Charset;

import javax.xml.namespace.QName;

import oracle.dbtools.rt.util.Iterables;
import oracle.dbtools.rt.util.StringBuilders;
import oracle.dbtools.rt.util.Transform;

public final class JSONBuilder {
	
	public static final String TEXT = "$t";

	public JSONNode build() {
		return root;
	}
	
	public <T> JSONBuilder p(QName name, JSONValue<T> value) {
		object().add(name, value);
		return this;
	}	
	
	public <T> JSONBuilder p(String name, JSONValue<T> value) {
		return p(new QName(name), value);
	}
	@Override
	public String toString() {
		return  render( root);
	}
	
	private JSONBuilder(JSONNode root) {
		this.root = root;
	}

	private final JSONNode root;


	/**
	 * Both p() overloads go through here, so calling p() on a builder made by a() fails with
	 * IllegalStateException.
	 */
	private final JSONObject object() {
		if ( root.getType() == JSONNode.Type.OBJECT) return (JSONObject) root;
		
		throw new IllegalStateException( "This is an array");
	}
	
	public static JSONBuilder a(Iterable<JSONValue<?>> values) {
		return new JSONBuilder( new JSONArray( values));
	}
	
	
	public static JSONBuilder o()  {
		return new JSONBuilder( new JSONObject());
	}

	public static void render(JSONFormatter w, JSONNode node) {
		if ( node.getType() == JSONNode.Type.OBJECT) {
			JSONObject object = (JSONObject) node;
		
			w.start();
			for( JSONProperty p : object.properties()) {
				JSONValue<?> value = p.value();
				// Properties with a NULL type or a null payload are left out entirely, so an
				// object never shows "name":null, whereas an array element of type NULL is still
				// written as null.
				if ( value.type() != JSONValue.Type.NULL && value.value() != null ) {
					w.name(p.name());
					render( w, value);
				} 
			}
			w.end();
		} else {
			Iterable<JSONValue<?>> values = ((JSONArray) node).values();
			
			w.startArray();
			for( JSONValue<?> i : values) {
				render( w, i);
			}
			w.endArray();
		}
	}

		
	
	public static String  render(JSONNode object) {
		byte [] octets = toByteArray( object);
		return new String( octets, Charset.forName("UTF-8"));
	}
	public static byte[] toByteArray(JSONNode object) {
		StringBuilder b = new StringBuilder();
		JSONFormatter w = new JSONFormatter( b);
		render( w, object);
		w.flush();
				
		return StringBuilders.bytes(b);
	}

	public static JSONValue<?> v(Boolean value) {
		return value ? TrueValue.TRUE : FalseValue.FALSE;
	}
	
	public static JSONValue<?> v(JSONBuilder value) {
		return new JSONValue<JSONNode>(JSONValue.Type.NODE, value.build());
	}
	
	public static JSONValue<?> v(Number value) {
		return new JSONValue<Number>(JSONValue.Type.NUMBER, value);
	}
	

	@SuppressWarnings("unchecked")
	public static JSONValue<?> v(Object value) {
		// Checks run in order: null, exact Boolean class, any Number, exact JSONBuilder class, any
		// array, Reader, then toString, so a StringBuilder for example becomes a STRING value
		// holding its text.
		if ( value == null) return NullValue.NULL;
		if ( value.getClass().equals(Boolean.class))
			return v((Boolean) value);
		if ( value instanceof Number)
			return v((Number) value);
		if ( value.getClass().equals(JSONBuilder.class))
			return v((JSONBuilder) value);
		// The elements are copied out one by one, so a primitive array such as the byte[] of a
		// binary column is taken as well as an array of references.
		if ( value.getClass().isArray()) {
			Object [] arrayValues = new Object[ Array.getLength( value)];
			for ( int i = 0; i < arrayValues.length; i++)
				arrayValues[i] = Array.get( value, i);
			// Each element goes back through v(Object), so new int[]{1, 2} becomes an array node
			// of two NUMBER values wrapped as one NODE value.
			return v( a(Iterables.transform( Iterables.iterable( arrayValues), OBJECT_TO_JSON_VALUE)));
		}
		
		if ( value instanceof Reader)
			return v((Reader) value);
		
		return v( value.toString());
	}
	
	public static JSONValue<?> v(Reader value) {
		return new JSONValue<Reader>(JSONValue.Type.STRING, value);
		
	}

	public static JSONValue<?> v(String value) {
		return new JSONValue<String>(JSONValue.Type.STRING, value);
	}

	/**
	 * STRING and any other type fall to the default branch, which writes null for a null payload,
	 * streams a Reader, or writes the toString of anything else.
	 */
	private static void render(JSONFormatter w, JSONValue<?> value) {
		Object theValue = value.value();
		switch( value.type()) {
		case TRUE:
		case FALSE:
			w.value((Boolean) theValue);
			break;
		case NODE:
			render(w, (JSONNode) theValue);
			break;
		case NUMBER:
			w.value((Number) theValue);
			break;
		case NULL:
			w.value((String) null);
			break;
		default:
			if ( theValue == null)
				w.value((String) null);
			else if ( theValue instanceof Reader) {
				w.value( (Reader) theValue);
			} else {
				w.value( theValue.toString());
			}
		}
	}

	/**
	 * One shared Transform lets the array branch of v(Object) apply the same dispatch to each
	 * element.
	 */
	private static final ObjectToJsonValue OBJECT_TO_JSON_VALUE = new ObjectToJsonValue();

	private static class ObjectToJsonValue implements Transform<Object, JSONValue<?>> {
		@Override
		public JSONValue<?> apply(Object x) {
			return v( x);
		}
	}
}
