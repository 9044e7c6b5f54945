package oracle.dbtools.rt.util;

import java.sql.Timestamp;
import java.util.regex.Pattern;

/**
 * Boolean/String conversion utilities.
 *
 */
public final class PrimitiveTypes {
	
  // don't allow instances
  private PrimitiveTypes() {
  }
	
	/**
	 * Returns the primitive type represented by <code>primitiveTypeName</code>.
	 * 
	 * @param primitiveTypeName - name of a primitive type
	 *  - boolean, int, long, double, java.lang.String, String, java.lang.Integer, Integer, java.lang.Long, Long, java.lang.Boolean, Boolean, java.lang.Double, Double.
	 * @return the class of the named type.
	 */
	public static Class<?> classOf(final String primitiveTypeName) {
		// Names are case-sensitive. Only the exact spellings listed in the Javadoc are accepted.
		if (primitiveTypeName == null) {
			throw new NullPointerException("primitiveType must not be null");
		} 
		Class<?> primitiveType = null;
		
		// The "java.lang." prefix is stripped once before matching, so "java.lang.int" is accepted
		// the same as "int".
		String className = primitiveTypeName;
		if (className.startsWith("java.lang.")) {
			className = className.substring("java.lang.".length());
		}
		if ("String".equals(className)) {
			primitiveType = String.class;
		} else if ("Integer".equals(className) || "int".equals(className)) {
			// Primitive names resolve to their wrapper classes, never to int.class and the like,
			// so the result can be passed straight to valueOf.
			primitiveType = Integer.class;
		} else if ("Long".equals(className) || "long".equals(className)) {
			primitiveType = Long.class;
		} else if ("Boolean".equals(className) || "boolean".equals(className)) {
			primitiveType = Boolean.class;
		} else if ("Double".equals(className) || "double".equals(className)) {
			primitiveType = Double.class;
		} else {
			throw new IllegalArgumentException(className + " is not a supported primitive datatype");
		} 
		return primitiveType;
	}
	
	/**
	 * Returns <code>true</code> if the specified value represents a number.
	 * 
	 * @param s - string
	 * @return <code>true</code> if <code>s</code> is a number.
	 */
	public static boolean isNumeric(final CharSequence s) {
		// Both the optional fraction and the exponent may be empty, so "12." and "12e" match,
		// while "+12" and ".5" do not.
		return NUMERIC.matcher(s).matches();
	}
	
	/**
	 * Returns the string representation of the boolean <code>data</code>.
	 * 
	 * @param data - the boolean value
	 * @return the string representation of <code>data</code>.
	 */
	public static String string(Boolean data) {
		if (data == null) { 
			return null;
		}
		return data ? "true" : "false";
	}
	
	/**
	 * Returns the string reprsentation of <code>data</code>.
	 * 
	 * @param data - which is passed through {@link Object#toString()}
	 * @return the string reprsentation of <code>data</code>.
	 */
	public static String string(Object data) {
		if (data == null) { 
			return null;
		}
		return data.toString();
	}
	
	/**
	 * Returns a <code>T</code> representation of <code>data</code> where <code>T</code>
	 * is limited to String, Integer, Long, Boolean, Double, or Timestamp.
	 * 
	 * @param <T>
	 * @param data
	 * @param primitiveType - the type supported by {@link PrimitiveTypes}
	 * @return a <code>T</code> representation of <code>data</code>.
	 */
	public static <T> T valueOf(final String data, final Class<T> primitiveType) {
		T t = null;
		
		// A null input returns null for every type, even an unsupported one, before the type is
		// checked.
		if (data == null) {
			return t;
		}
		Object valueOf = null;
		
		if (String.class == primitiveType) {
			valueOf = data;
		} else if (Integer.class == primitiveType) {
			// Unparseable text throws NumberFormatException to the caller.
			valueOf = Integer.valueOf(data);
		} else if (Long.class == primitiveType) {
			valueOf = Long.valueOf(data);
		} else if (Boolean.class == primitiveType) {
			// Any text other than "true", ignoring case, yields false rather than an error.
			valueOf = Boolean.valueOf(data);
		} else if (Double.class == primitiveType) {
			valueOf = Double.valueOf(data);
		} else if (Timestamp.class  == primitiveType) {
			valueOf = new Timestamp(Timestamps.valueOf(data));
		} else {
			throw new IllegalArgumentException(primitiveType + " is not a supported primitive datatype");
		}
		
		t = primitiveType.cast(valueOf);
		
		return t;
	}
	
	private static final Pattern NUMERIC = Pattern.compile("^-?[0-9]+(\\.?[0-9]*)?([eE][-+]?[0-9]*)?$");
}
