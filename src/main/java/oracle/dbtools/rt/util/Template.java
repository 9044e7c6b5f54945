package oracle.dbtools.rt.util;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Encoder of parameterized text.  An example template might be the like:
 * 
 * <pre>
 *     "{abc} {cde} {fff}"
 * </pre>
 * 
 * This template defines three parameter {abc}, {cde}, and {fff} which can be replaced by 
 * <code>{@link #encode(Map)}</code> using a mapping {abc=a, cde=b,fff=c} to obtain:
 * 
 * <pre>
 *   "a b c"
 * </pre>
 * 
 *
 */
public class Template {
	
	/**
	 * An accessor for the Templates parameters
	 *
	 * @return the parameters of this template.
	 */
	public List<String> parameters() {
		return parameters;
	}
	
	
	/**
	 * Returns the parameters in <code>template</code>.
	 * 
	 * 
	 * @param template
	 * @return an list of <code>template</code>'s parameters.
	 */
	protected List<String> getParameters(String template) {
		// Names appear in template order, and a name used twice is listed twice. A null or empty
		// template has no parameters.
		return java.util.Collections.unmodifiableList(Regex.getMatches(PARAM_NAME, template));
	}
	
	/**
	 * encode this template using the name-values pairs <code>nameValues</code>
	 * 
	 * @param nameValues
	 * @return the encoded text.
	 */
	public String encode(Map<String, String> nameValues) {
		
		String text = template;
		// Substitution follows the map's iteration order. A value containing "{x}" may be
		// rewritten by a later pass for x.
		for (String parameter : nameValues.keySet()) {
			String value = nameValues.get(parameter);
			// Names with no placeholder change nothing, and placeholders with no entry stay in the
			// text.
			text = substituteValue(text, parameter, value);
		}
		return text;
	}
	
	/**
	 * encode this template using the name-values pairs <code>nameValues</code>
	 * 
	 * @param nameValues
	 * @return the encoded text.
	 */
	public String encode(final String...nameValues) {
		return encode(Maps.toMap(nameValues));
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Template other = (Template) obj;
		if (template == null) {
			if (other.template != null) {
				return false;
			}
		} else if (!template.equals(other.template)) {
			return false;
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes only the template text, consistent with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((template == null) ? 0 : template.hashCode());
		return result;
	}
	
	/**
	 * @param template
	 */
	public Template(String template) {
		this.template = template;
		
		// Parameters are parsed once here. The parsed list cannot be modified.
		parameters = getParameters(template);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return template;
	}
	
	/**
	 * Returns the parameter at position <code>i</code>.
	 * 
	 * @param i
	 * @return the parameter at position <code>i</code>.
	 */
	protected final String parameter(int i) {
		return parameters.get(i);
	}

	/**
	 * Returns <code>text</code> with <code>parameter</code> replaced by <code>value</code>.
	 * 
	 * @param text
	 * @param parameter
	 * @param value
	 * @return <code>text</code> with <code>parameter</code> replaced by <code>value</code>.
	 */
	protected String substituteValue(String text, String parameter, String value) {
		// Replaces every occurrence. A null value throws NullPointerException.
		return text.replace("{" + parameter + "}", value);
	}

	/**
	 * Compares the specified templates for equality.
	 * 
	 * @param first
	 * @param second
	 * @return <code>true</code> if the templates have the same text.
	 */
	public static final boolean equals(Template first, Template second) {
		
		// A null first template throws NullPointerException.
		return first.equals(second);
	}
	
	private final String template;
	private final List<String> parameters;
	
	/**
	 * A name starts with a letter, followed by letters, digits, '_', '-' or '.', e.g.
	 * {user.first-name}.
	 */
	private static final Pattern PARAM_NAME		= Pattern.compile("\\{(\\p{Alpha}[\\p{Alnum}_\\-\\.]*)\\}");
}
