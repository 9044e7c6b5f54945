package oracle.dbtools.rt.service;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers of the service locator; members found are made accessible, so protected and
 * private injection setters and activate methods can be called.
 */
abstract class __Reflections {

	private __Reflections() {
	}

	/**
	 * Fields of the class and its superclasses, subclass first, that carry the annotation.
	 */
	static Field[] getFieldsAnnotatedWith(Class<?> clazz, Class<? extends Annotation> annotation) {
		List<Field> fields = new ArrayList<Field>();
		// Walks up from the subclass and stops before Object. A hidden field with the same name
		// appears once for each class that declares it.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(annotation)) {
					fields.add(f);
				}
			}
		}
		return fields.toArray(new Field[fields.size()]);
	}

	/**
	 * The method with exactly these parameter types, declared by the class or inherited from a
	 * superclass, whatever its access.
	 */
	static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
		// The first match from the subclass upward wins, so an override hides the superclass
		// method. Interfaces are not searched.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, parameterTypes);
				// Makes private and protected methods callable through invoke.
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new NoSuchMethodException(clazz.getName() + "." + name);
	}

	static Object invoke(Method method, Object target, Object... args) throws IllegalAccessException,
			InvocationTargetException {
		return method.invoke(target, args);
	}

	/**
	 * An empty name stands for Void.class, the "not given" value of Reference.type.
	 */
	static Class<?> forName(String name) {
		// Null is treated like the empty name.
		if (name == null || name.isEmpty()) {
			return Void.class;
		}
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new ServiceLocatorException("Could not locate: " + name, e);
		}
	}

	static <A extends Annotation> A getAnnotation(Class<?> clazz, Class<A> annotation) {
		return clazz.getAnnotation(annotation);
	}
}
