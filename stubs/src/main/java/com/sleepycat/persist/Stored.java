// Stand-in for the embedded store's stored form of an object: its class, version and fields by name, copied by reflection.
package com.sleepycat.persist;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.evolve.Mutations;
import com.sleepycat.persist.model.Entity;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Stored implements Serializable {
	private static final long serialVersionUID = 1L;

	private Stored(String className, int version, LinkedHashMap<String, Object> fields) {
		this.className = className;
		this.version = version;
		this.fields = fields;
	}

	/**
	 * Immutable values are kept as they are, arrays become Object[] and other objects Stored, so
	 * nothing stored is shared with the caller.
	 */
	static Object of(Object value) {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || value instanceof Enum) {
			return value;
		}
		if (value.getClass().isArray()) {
			Object[] items = new Object[Array.getLength(value)];
			for (int i = 0; i < items.length; i++) {
				items[i] = of(Array.get(value, i));
			}
			return items;
		}
		LinkedHashMap<String, Object> fields = new LinkedHashMap<String, Object>();
		try {
			for (Field field : fields(value.getClass())) {
				fields.put(field.getName(), of(field.get(value)));
			}
		} catch (IllegalAccessException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		return new Stored(value.getClass().getName(), version(value.getClass()), fields);
	}

	/**
	 * A new object from the stored form; arrays take the component type of the declared type.
	 */
	static Object make(Object stored, Class<?> type, ClassLoader loader) {
		if (stored instanceof Object[]) {
			Object[] items = (Object[]) stored;
			Class<?> component = type.isArray() ? type.getComponentType() : Object.class;
			Object array = Array.newInstance(component, items.length);
			for (int i = 0; i < items.length; i++) {
				Array.set(array, i, make(items[i], component, loader));
			}
			return array;
		}
		if (!(stored instanceof Stored)) {
			return stored;
		}
		Stored s = (Stored) stored;
		try {
			Class<?> c = Class.forName(s.className, false, loader);
			Constructor<?> constructor = c.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object value = constructor.newInstance();
			for (Map.Entry<String, Object> entry : s.fields.entrySet()) {
				Field field = field(c, entry.getKey());
				field.set(value, make(entry.getValue(), field.getType(), loader));
			}
			return value;
		} catch (ReflectiveOperationException e) {
			throw new DatabaseException("Cannot rebuild a stored " + s.className + ": " + e, e);
		}
	}

	/**
	 * The stored form after the mutations, with the current class versions; null if the class is
	 * deleted.
	 */
	static Object evolve(Object stored, Mutations mutations, ClassLoader loader) {
		if (stored instanceof Object[]) {
			Object[] items = ((Object[]) stored).clone();
			for (int i = 0; i < items.length; i++) {
				items[i] = evolve(items[i], mutations, loader);
			}
			return items;
		}
		if (!(stored instanceof Stored)) {
			return stored;
		}
		Stored s = (Stored) stored;
		LinkedHashMap<String, Object> fields = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> entry : s.fields.entrySet()) {
			fields.put(entry.getKey(), evolve(entry.getValue(), mutations, loader));
		}
		String className = mutations.evolve(s.className, s.version, fields);
		try {
			return className == null ? null
					: new Stored(className, version(Class.forName(className, false, loader)), fields);
		} catch (ClassNotFoundException e) {
			throw new DatabaseException("Stored class " + className + " is gone and no mutation deletes it", e);
		}
	}

	/**
	 * The stored fields of the class and its superclasses: all but static and transient ones.
	 */
	static List<Field> fields(Class<?> c) {
		List<Field> fields = new ArrayList<Field>();
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	static Field field(Class<?> c, String name) {
		for (Field field : fields(c)) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		throw new DatabaseException("Stored field " + name + " is not in " + c.getName() + " and no mutation deletes it", null);
	}

	private static int version(Class<?> c) {
		Entity entity = c.getAnnotation(Entity.class);
		return entity == null ? 0 : entity.version();
	}

	final String className;
	final LinkedHashMap<String, Object> fields;
	final int version;
}
