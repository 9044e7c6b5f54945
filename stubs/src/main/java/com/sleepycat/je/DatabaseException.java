// Stand-in for the embedded store's unchecked error.
package com.sleepycat.je;

public class DatabaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
