/*
 * Carries a message and its underlying cause as an X3PException.
 */
package oracle.dbtools.rt.x3p.impl;

import oracle.dbtools.rt.x3p.X3PException;

/**
 * XML parse exception.
 */
class X3PParseException extends X3PException
{
  /** Serialization ID. */
  private static final long serialVersionUID = 8277756582141066443L;

  /**
   * Package-private, so only code in this package can create it.
   */
  X3PParseException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
