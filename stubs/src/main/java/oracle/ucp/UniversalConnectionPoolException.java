// Stand-in for the connection pool's checked exception.
package oracle.ucp;

public class UniversalConnectionPoolException extends Exception {
	private static final long serialVersionUID = 1L;

	public UniversalConnectionPoolException(String message) {
		super(message);
	}
}
