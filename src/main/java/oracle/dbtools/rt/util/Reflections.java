package oracle.dbtools.rt.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import oracle.dbtools.rt.web.WebException;

/**
 * Reflection utilities.
 * 
 * 
 *
 */
public abstract class Reflections {
	
	/**
	 * Returns an iterator over <code>clazz</code>'s annotations.
	 * 
	 * @param clazz
	 * @return a iterator over <code>clazz</code>'s annotations.
	 */
	public static Iterable<Annotation> annotations(Class<?> clazz) {
		return java.util.Arrays.asList(clazz.getAnnotations());
	} 
	
	/**
	 * Returns an iterator over <code>f</code>'s annotations.
	 * 
	 * @param f
	 * @return an iterator over <code>f</code>'s annotations.
	 */
	public static Iterable<Annotation> annotations(Field f) {
		return java.util.Arrays.asList(f.getAnnotations());
	} 
	
	/**
	 * Returns an iterator over <code>clazz</code>'s declared methods.
	 * 
	 * @param clazz
	 * @return an iterator over <code>clazz</code>'s declared methods.
	 */
	public static Iterable<Method> declaredMethods(Class<?> clazz) {
		return java.util.Arrays.asList(clazz.getDeclaredMethods());
	}
	
	/**
	 * Returns an iterator over <code>clazz</code>'s declared fields.
	 * 
	 * @param clazz
	 * @return an iterator over <code>clazz</code>'s declared fields.
	 */
	public static Iterable<Field> fields(Class<?> clazz) {
		ArrayList<Field> fields = new ArrayList<Field>();
		Class<?> curr = clazz;
		
		// Walks from clazz up the superclass chain. Fields of the subclass come first, and fields
		// of Object are never included.
		while ((curr != null) && (!curr.equals(Object.class))) {
			Field[] current = curr.getDeclaredFields();
			for (Field field : current) {
				fields.add(field);
			}
			curr = curr.getSuperclass();
		}
		return fields;
	}
	
	/**
	 * Returns a selector of fields which have one or more annotations.
	 * 
	 * @return a selector of fields which have one or more annotations.
	 */
	public static Selector<Field> hasAnnotations() {
		return new Selector<Field>() {
			@Override
			public Boolean apply(Field x) {
				// Selects only fields carrying a runtime-visible annotation, since other
				// annotations are not returned by reflection.
				return (x.getAnnotations().length > 0);
			}
		};
	}
	
	/**
	 * Instantiates the specified <code>type</code> using its default/zero argument constructor.
	 * 
	 * @param <T>
	 * @param clazz
	 * @return the specified <code>type</code> using its default/zero arguments constructor.
	 */
	public static <T> T newInstance(Class<T> clazz) {
		try { 
			// Any failure, including a missing or inaccessible no-arg constructor, is rethrown as
			// an internal error.
			return clazz.newInstance();
		} catch(Exception e) {
			throw WebException.internalError(e);
		}
	}
	
	/**
	 * Returns the value of <code>instance</code>'s <code>f</code> field.
	 * @param instance
	 * @param f
	 * @return the value of <code>instance</code>'s <code>f</code> field.
	 */
	public static Object value(Object instance, Field f) {
		Object value = null;
		
		// A null instance returns null without touching the field, which also avoids failing on
		// instance fields.
		if (instance != null) {
			// Makes private and protected fields readable. This changes the flag on the shared
			// Field object.
			f.setAccessible(true);
			try {
				value = f.get(instance);
			} catch (Exception e) {
				throw WebException.internalError(e);
			}	
		}
		return value;
	}
}
