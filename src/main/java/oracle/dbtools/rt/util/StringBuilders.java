package oracle.dbtools.rt.util;

import oracle.dbtools.apex.utilities.Text;

/**
 * String manipulation utilities.
 *
 */
public abstract class StringBuilders {

  /**
   * Returns the contents of <code>b</code> as a byte array.
   *
   * @param b
   * @return the contents of <code>b</code> encoded with the default charset, or <code>null</code>.
   */
  public static byte[] bytes(final StringBuilder b) {
    // Encoded with the default charset from Text. A null builder yields null.
    return b == null ? null : b.toString().getBytes(Text.defaultCharset());
  }

  /**
   * Deletes all of the text from <code>b</code>.
   *
   * @param b
   */
  public static void reset(StringBuilder b) {
    // A null builder throws NullPointerException.
    b.delete(0, b.length());

  }

}
