/*
 * Fills a char buffer as far as the reader allows, making up to three more reads after the first.
 */
package oracle.dbtools.rt.json;

import java.io.IOException;
import java.io.Reader;

class Readers {
  private Readers() {
  }

  public static int read(final Reader r, final char[] cbuf) throws IOException {
    int n = r.read(cbuf);
    int i = n;
    int k = 0;

    // Returns the count filled, or -1 if the first read hits end of input.
    while (n != -1 && i < cbuf.length && k < NUM_RETRIES) {
      final int j = i;
      n = r.read(cbuf, i, cbuf.length - i);

      if (n != -1) {
        i = j + n;
      }

      k += 1;
    }

    return i;
  }

  private static final int NUM_RETRIES = 3;
}
