package oracle.dbtools.rt.validation;

/**
 * One broken constraint of a bean: the property it concerns and why.
 */
public class ConstraintViolation<T> {

	/**
	 * Package-private, so violations are only created inside this package, as Validator does.
	 */
	ConstraintViolation(String propertyPath, String message) {
		this.propertyPath = propertyPath;
		this.message = message;
	}

	/**
	 * @return the field name, with the index for an element of an array field, e.g. acceptableTypes[1]
	 */
	public String getPropertyPath() {
		return propertyPath;
	}

	public String getMessage() {
		return message;
	}

	private final String propertyPath;
	private final String message;
}
