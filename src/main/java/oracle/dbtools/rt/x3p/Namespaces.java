package oracle.dbtools.rt.x3p;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Tracks namespace bindings per element scope, emitting only bindings that are not already visible
 * from an enclosing scope.
 */
public class Namespaces {

	/**
	 * Handler that is used to callback on the namespace interface. If a
	 * handler value is given the external interfaces is given the intercepted
	 * prefix and namespace/uri.
	 */
	public static interface Handler {

		void end(String prefix);

		void start(String prefix, String uri);

	}

	/** A binding used to hold namespace values per element in scope. */
	private static class Bindings extends LinkedHashMap<String, String> {
		private static final long serialVersionUID = 1L;
	}

	public Namespaces() {
		this(null);
	}

	public Namespaces(Handler handler) {
		this.handler = handler;
	}

	public void add(String prefix, String uri) {
		// Pending bindings are held until the next enter(), which attaches them to the new
		// element.
		candidates.put(prefix, uri);
	}

	public void clear() {
		scope.clear();
	}

	public LinkedHashMap<String, String> enter() {
		scope.push(new Bindings());
		// Candidates already bound identically in an outer scope are skipped, so the handler gets
		// no repeated start calls.
		for (Map.Entry<String, String> candidate : candidates.entrySet()) {
			if (!inScope(candidate)) {
				scope.peek().put(candidate.getKey(), candidate.getValue());
				if (handler != null) {
					handler.start(candidate.getKey(), candidate.getValue());
				}
			}
		}
		candidates.clear();
		return scope.peek();
	}

	public LinkedHashMap<String, String> exit() {
		// Assumes a matching enter(); an empty stack throws EmptyStackException.
		for (String prefix : scope.peek().keySet()) {
			if (handler != null) {
				handler.end(prefix);
			}
		}
		return scope.pop();
	}

	public void handler(Handler handler) {
		this.handler = handler;
	}

	public String namespace(String prefix) {
		if (scope.isEmpty()) {
			return "";
		}

		// Searches innermost first so a nearer binding hides an outer one with the same prefix; an
		// unknown prefix gives an empty string.
		for (int i = scope.size() - 1; i >= 0; i--) {
			Bindings ns = scope.get(i);
			String namespace = ns.get(prefix);
			if (namespace != null) {
				return namespace;
			}
		}

		return "";
	}

	@Override
	public String toString() {
		return "Namespaces [scope=" + scope + "]";
	}

	private boolean inScope(Map.Entry<String, String> binding) {
		boolean inScope = false;
		String prefix = binding.getKey();
		String uri = binding.getValue();

		// Check system namespaces
		if ("".equals(uri) || XML_NS.equals(uri) || XML_NS_NS.equals(uri) || "xml".equals(prefix)) {
			return true;
		}

		if (scope.isEmpty()) {
			return false;
		}

		for (int i = scope.size() - 1; i >= 0; i--) {
			Bindings ns = scope.get(i);
			for (Map.Entry<String, String> n : ns.entrySet()) {
				String np = n.getKey();
				String nu = n.getValue();
				// Only the innermost binding of the prefix counts: bound there with the same URI it is
				// in scope; bound to another URI it hides the outer ones and is declared again.
				if (np.equals(prefix)) {
					inScope = nu.equals(uri);
					break;
				}
			}
			if (ns.containsKey(prefix)) {
				break;
			}
		}

		return inScope;
	}

	private final Bindings candidates = new Bindings();
	private Handler handler;
	private final Stack<Bindings> scope = new Stack<Bindings>();

	private static final String XML_NS = "http://www.w3.org/XML/1998/";
	private static final String XML_NS_NS = "http://www.w3.org/XML/1998/namespace";

}
