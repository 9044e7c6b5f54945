/*
 * Keeps a static registry from provided types to Providers and hands out registered instances by
 * type and properties. setup either takes classes directly or reads class names from each
 * META-INF/oracle.dbtools.rt.services resource on a class loader. Each class is instantiated once,
 * wrapped in a Provider and filed under every type it provides, and then immediate providers are
 * activated. acquire and acquireAll throw until some setup has filled the registry, and again
 * after teardown empties both maps.
 */
package oracle.dbtools.rt.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import oracle.dbtools.rt.service.model.Property;
import oracle.dbtools.rt.service.model.Service;

public abstract class ServiceLocator {
	
	private ServiceLocator() { }
	
	/**
	 * Returns the first match. The exception fires only when the result equals an empty list,
	 * which acquireAll returns for a type with no Providers; an empty result of another kind makes
	 * first return null.
	 */
	public static <T> T acquire(Class<T> service, Map<String, String> properties) {
		Iterable<T> providers = acquireAll(service, properties);
		if (Collections.emptyList().equals(providers)) {
			throw new ServiceLocatorException("No provider found for: " + service.getName() + ", " + properties, null);
		}
		
		return first(providers);
	}
	
	public static <T> T acquire(Class<T> service, String... propertyPairs) {
		Map<String, String> properties = toMap(propertyPairs);

		return acquire(service, properties);
	}
	
	@SuppressWarnings("Casting provider to T")
	public static <T> Iterable<T> acquireAll(Class<T> service, Map<String, String> properties) {
		// An empty registry means nothing has been registered, as before setup or after teardown,
		// and is reported apart from a type that has no providers.
		if (SERVICES.isEmpty()) {
			throw new ServiceLocatorException("There are no services defined");
		}
		
		Providers p = SERVICES.get(service);
		if (p == null) {
			return Collections.emptyList();
		}
		
		return p.match(service, properties);
	}
	
	public static <T> Iterable<T> acquireAll(Class<T> service, String... propertyPairs) {
		Map<String, String> properties = toMap(propertyPairs);

		return acquireAll(service, properties);
	}
	
	// TODO real implementation
	public static <T> void release(T... services) { }
	
	public static void setup(Class<?>... fixtureClasses) {
		Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
		for (Class<?> fixture : fixtureClasses) {
			classes.add(fixture);
		}
		
		prepare(classes);
	}
	
	public static void setup(ClassLoader scope) throws IOException {
		Set<Class<?>> services = new LinkedHashSet<Class<?>>();
		
		// find locally pre-compiled implementation
		Enumeration<URL> resources = scope.getResources("META-INF/oracle.dbtools.rt.services");
		// With no service list on the loader, and the system properties
		// oracle.dbtools.rt.service.source, .classes and .packages all set, the comma-separated
		// packages are passed to Compiler and the loader is scanned again; if any property is
		// missing, nothing new is registered.
		if (!resources.hasMoreElements()) {
			// compile and re-scan
			String pkg = ServiceLocator.class.getPackage().getName() + ".";
			String src = System.getProperty(pkg + "source");
			String dst = System.getProperty(pkg + "classes");
			String packages = System.getProperty(pkg + "packages");
			if (src != null && dst != null && packages != null) {
				Compiler c = new Compiler(src, dst);
				c.compile(packages.split("\\s*,\\s*"));

				resources = scope.getResources("META-INF/oracle.dbtools.rt.services");
				if (!resources.hasMoreElements()) {
					// warn if there's nothing
					Logger.getLogger(pkg).warning("No Services found in ClassLoader: " + scope);
				}
			}
		}
		
		while (resources.hasMoreElements()) {
			URL resource = resources.nextElement();

			// Merged into one ordered set, so a class named in several lists is prepared once.
			services.addAll(load(scope, resource));
		}
		
		prepare(services);
	}
	
	public static void teardown() {
		for (Providers p : SERVICES.values()) {
			p.teardown();
		}
		
		SERVICES.clear();
		INSTANCES.clear();
	}
	
	static Map<String, String> properties(Class<?> clazz) {
		Service serviceDef = __Reflections.getAnnotation(clazz, Service.class);
		Property[] props = null;
		if (serviceDef != null) {
			props = serviceDef.properties();
		}
		
		return properties(props);
	}
	
	static Map<String, String> properties(Property[] props) {
		Map<String, String> properties = new HashMap<String, String>();
		if (props != null) {
			for (Property p : props) {
				properties.put(p.name(), p.value());
			}
		}
		
		return properties;
	}
	
	private static void activateImmediates() {
		for (Providers p : SERVICES.values()) {
			p.activateImmediates();
		}
	}
	
	private static Object instantiate(Class<?> clazz) {
		// TODO really should make this one-time init, so immediate_s_ cannot onflict on instances
		String serviceName = clazz.getName();
		
		Object service = null;
		try {
			// Needs an accessible no-argument constructor; failures come back as
			// ServiceLocatorException naming the class.
			service = clazz.newInstance();
		}
		catch (InstantiationException ie) {
			throw new ServiceLocatorException("Error instantiating: " + serviceName, ie);
		}
		catch (IllegalAccessException iae) {
			throw new ServiceLocatorException("Could not access: " + serviceName, iae);
		}
		
		return service;
	}
	
	private static Class<?> load(ClassLoader scope, String serviceName) {
		Class<?> clazz = null;
		try {
			clazz = scope.loadClass(serviceName);
		}
		catch (ClassNotFoundException cnfe) {
			throw new ServiceLocatorException("Could not locate: " + serviceName, cnfe);
		}
		
		return clazz;
	}
	
	private static Set<Class<?>> load(ClassLoader scope, URL resource) throws IOException {
		Set<Class<?>> classes = new LinkedHashSet<Class<?>>();

		BufferedReader r = null;
		try {					
			r = new BufferedReader(new InputStreamReader(resource.openStream()));
			
			// Each line is a fully qualified class name; a name the loader cannot find aborts
			// setup.
			for (String service = r.readLine(); service != null; service = r.readLine()) {
				classes.add(load(scope, service));
			}
		}
		finally {
			if (r != null) {
				r.close();
			}
		}
		
		return classes;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void prepare(Class<?> clazz) {
		// TODO fail for multiple instance creation
		// This would be a code problem for class re-loaders.
		Object exists = INSTANCES.get(clazz);
		// A class that already has an instance is skipped, so repeated setup calls do not register
		// it twice.
		if (exists == null) {
			Service serviceDef = clazz.getAnnotation(Service.class);
			Class<?>[] provides = provides(clazz);
			
			boolean immediate = false;
			if (serviceDef == null) {
				immediate = true;
			}
			else {
				immediate = serviceDef.immediate();
			}

			Map<String, String> properties = properties(clazz);
					
			Object service = instantiate(clazz);
			INSTANCES.put(clazz, service);
			// One Provider is shared by every type the class provides, so all of them hand out the
			// same instance.
			Provider provider = new Provider(service, immediate, new ServiceProperties(properties));
			for (Class s : provides) {
				Providers p = SERVICES.get(s);
				if (p == null) {
					p = new Providers();
					SERVICES.put(s, p);
				}
				
				p.add(provider);
			}
		}
	}
	
	private static void prepare(Set<Class<?>> services) {
		for (Class<?> service : services) {
			prepare(service);
		}
		
		// Runs after the whole set is registered and also reaches Providers left by earlier setup
		// calls.
		activateImmediates();
	}
	
	private static Class<?>[] provides(Class<?> clazz) {
		String serviceName = clazz.getName();
		
		Class<?>[] provides = null;
		
		Service serviceDef = clazz.getAnnotation(Service.class);
		if (serviceDef == null) {
			throw new ServiceLocatorException("Could not find service annotation for: " + serviceName, null);
		}
		provides = serviceDef.provides();
		
		// Falls back to the interfaces the class itself declares, then to the class: class A
		// implements X, Y with no provides list is filed under X and Y.
		if (provides == null || provides.length == 0) {
			provides = clazz.getInterfaces();
		}
		if (provides == null || provides.length == 0) {
			provides = new Class<?>[] { clazz };
		}
		
		return provides;
	}
	
	private static <T> T first(Iterable<T> values) {
		Iterator<T> iter = values.iterator();
		if (iter.hasNext()) {
			return iter.next();
		}
		
		return null;
	}
	
	private static Map<String, String> toMap(String... propertyPairs) {
		Map<String, String> properties = new HashMap<String, String>();
		// ("a", "1", "b", "2") gives {a=1, b=2}; an odd count throws
		// ArrayIndexOutOfBoundsException at ++i, and a repeated name keeps its last value.
		for (int i = 0; i < propertyPairs.length; i++) {
			properties.put(propertyPairs[i], propertyPairs[++i]);
		}
		
		return properties;
	}
	
	/**
	 * Weak keys, so an entry can disappear once its class is no longer reachable.
	 */
	private static final WeakHashMap<Class<?>, Object> INSTANCES = new WeakHashMap<Class<?>, Object>();
	private static final Map<Class<?>, Providers> SERVICES = new HashMap<Class<?>,Providers>();

}
