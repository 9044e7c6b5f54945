package oracle.dbtools.rt.uri;

import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * URI helpers that accept the decoded text of request paths: characters not allowed in a URI
 * (spaces, non-ASCII, a % not starting an escape, ...) are percent-encoded as UTF-8 first.
 */
public abstract class URIs {

  private URIs() {
  }

  /**
   * @throws IllegalArgumentException when the text is not a URI even after encoding
   */
  public static URI create(String text) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // A % is kept only before two hex digits, e.g. "%41" stays, while "%zz" and a trailing "%4"
      // become "%25zz" and "%254".
      boolean escape = c == '%' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2));
      // Printable ASCII other than space, DEL and the ILLEGAL characters passes unchanged.
      if (escape || (c > ' ' && c < 0x7f && ILLEGAL.indexOf(c) < 0)) {
        b.append(c);
      } else {
        // A surrogate pair is encoded together, so the code point yields its four UTF-8 bytes.
        int end = Character.isHighSurrogate(c) && i + 1 < text.length() ? i + 2 : i + 1;
        for (byte x : text.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
          // The masks give the correct two hex digits for negative bytes too, e.g. é gives
          // "%C3%A9".
          b.append('%').append(HEX.charAt((x >> 4) & 0xf)).append(HEX.charAt(x & 0xf));
        }
        // Together with the loop's i++, this skips past the pair.
        i = end - 1;
      }
    }
    return URI.create(b.toString());
  }

  public static URI resolve(URI base, String path) {
    return base.resolve(create(path));
  }

  private static boolean isHex(char c) {
    return HEX.indexOf(Character.toUpperCase(c)) >= 0;
  }

  private static final String HEX = "0123456789ABCDEF";
  private static final String ILLEGAL = "%\"<>\\^`{|}";
}
