package oracle.dbtools.rt.web;

/**
 * An enumeration consisting of the following constraints:<br>
 * <ul>
 * <li><b>NONE</b> - May be accessed from unauthenticated or remotely authenticated requests
 * <li><b>SECURE</b> - May only be accessed via a secure network connection, such as HTTPS
 * <li><b>AUTHENTICATED</b> - May only be accessed via locally authenticated requests
 * <li><b>SECURE_AND_AUTHENTICATED</b> - May only be accessed via secure, locally authenticated requests
 * </ul>
 */
public enum SecurityConstraint {

	NONE("none"),
	SECURE("secure"),
	AUTHENTICATED("authenticated"),
	SECURE_AND_AUTHENTICATED("secure-and-authenticated");

	/**
	 * @return a string representation of this constraint
	 */
	public String toString() {
		return name;
	}
	
	/**
	 * @return the constraint corresponding to the specified string, or NONE if no such
	 * constraint exists
	 */
	public static final SecurityConstraint fromString(String text) {
		// Null or unrecognised text falls back to NONE. Names are unique, so at most one
		// constraint matches.
		SecurityConstraint value = NONE;
		if (text != null) {
			for (SecurityConstraint constraint : values()) {
				if (text.equals(constraint.toString())) {
					value = constraint;
				}
			}
		}
		
		return value;
	}
	
	private SecurityConstraint(String name) {
		this.name = name;
	}
	
	private final String name;
}
