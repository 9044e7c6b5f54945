package oracle.dbtools.rt.service;

/**
 * Raised when a service cannot be found, created, injected or activated.
 */
public class ServiceLocatorException extends RuntimeException {

	public ServiceLocatorException(String message) {
		super(message);
	}

	public ServiceLocatorException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Fixed because the class is Serializable through RuntimeException.
	 */
	private static final long serialVersionUID = 1L;
}
