/*
 * Null-tolerant emptiness checks for strings, collections, MaybeEmpty objects, StringWriter
 * contents and arrays; each returns true for null and otherwise asks the value's own length or
 * isEmpty.
 */
package oracle.dbtools.rt.util;

import java.io.StringWriter;
import java.util.Collection;

public class NullOrEmpty {
	// not instantiable 
	private NullOrEmpty() {
		
	}
    public static boolean nullOrEmpty(CharSequence s) { 
          return s == null || s.length() == 0;
    } 

    public static <T> boolean nullOrEmpty(Collection<T> items) {
    	return items == null || items.isEmpty();
    }
    
    public static boolean nullOrEmpty(MaybeEmpty e) {
    	return e == null || e.isEmpty();
    }
    
    @SuppressWarnings({"rawtypes", "unchecked"})
	public static boolean nullOrEmpty(StringWriter s) {
    	// Reads the length of the writer's underlying buffer without first copying it into a
    	// String.
    	return s == null || s.getBuffer().length() == 0;
    }
    
    public static <T> boolean nullOrEmpty(T[] items) {
    	return items == null || items.length == 0;
    }
}
