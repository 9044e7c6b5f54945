/*
 * Base unchecked exception for the X3P package; subclasses must supply a message and a cause.
 */
package oracle.dbtools.rt.x3p;

public abstract class X3PException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  protected X3PException(String message, Throwable cause) {
    super(message, cause);
  }

}
