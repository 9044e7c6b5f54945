package oracle.dbtools.rt.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The read-only properties a service declares in its Service annotation; handed to activate and
 * deactivate.
 */
public class ServiceProperties {

	public ServiceProperties(Map<String, String> properties) {
		// Copied first, so later changes to the caller's map are not seen, then wrapped so callers
		// cannot change it.
		this.properties = Collections.unmodifiableMap(new HashMap<String, String>(properties));
	}

	/**
	 * @return the value of the property, or null when not declared
	 */
	public String get(String name) {
		return properties.get(name);
	}

	/**
	 * @return the value of the property declared on the service's class, or null when not declared
	 */
	public static String get(Object service, String name) {
		// Looked up by runtime class, so a subclass's own declaration applies.
		return ServiceLocator.properties(service.getClass()).get(name);
	}

	@Override
	public String toString() {
		return properties.toString();
	}

	private final Map<String, String> properties;
}
