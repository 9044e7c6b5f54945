/*
 * Turns JSON text into a tree in two stages: read wraps a Reader in a pull tokenizer that yields
 * one JSONEvent per bracket, property name or scalar, and build consumes such events, recursing
 * through object and array to assemble a JSONBuilder tree. The tokenizer decides what may come
 * next from the type of the previous event and a stack of open containers, and it consumes the ','
 * or ':' that must come before a token. Both stages report malformed input as an
 * IllegalStateException whose message is built by error.
 */
package oracle.dbtools.rt.json;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import oracle.dbtools.rt.util.AbstractIterator;
import oracle.dbtools.rt.util.PrimitiveTypes;

/**
 * Reads JSON formatted content.
 */
public abstract class JSONReader {
  /**
   * Create from a stream of JSON events.
   * @param json the JSON events
   * @return a JSON tree, or null if there are no events
   */
  public static JSONNode build(final Iterator<JSONEvent> json) {
    JSONNode node = null;
    if (json.hasNext()) {
      JSONBuilder b = null;
      final JSONEvent event = json.next();

      // Only a container may start the document; any other first event is rejected.
      if (JSONEvent.Type.START_OBJECT == event.type()) {
        b = object(json);
      } else if (JSONEvent.Type.START_ARRAY == event.type()) {
        b = array(json);
      } else {
        throw error(event.toString(), "{", "[");
      }

      node = b.build();
    }

    return node;
  }

  private static final String FALSE = "false";
  private static final String NULL  = "null";
  private static final String TRUE  = "true";

  public static IllegalStateException eof(final CharSequence ...expected) {
    return error("EOF", expected);
  }

  /**
   * Joins the expected tokens with commas, so error("x", "{", "[") gives Expected one of: <<{,[>>
   * but got: <<x>>; the exception is returned rather than thrown, so callers write throw
   * error(...).
   */
  public static IllegalStateException error(final CharSequence actual, final CharSequence ...expected) {
    final StringBuilder b = new StringBuilder("Expected one of: <<");

    for (int i = 0; i < expected.length; i++) {
      b.append(expected[i]);

      if (i < expected.length - 1) {
        b.append(",");
      }
    }

    b.append(">> but got: <<");
    b.append(actual);
    b.append(">>");

    return new IllegalStateException(b.toString());
  }

  /**
   * Create an {@link Iterator} over the contents of the specified {@link Reader}
   * which returns instances of {@link JSONEvent}.
   * @param r the reader
   * @return the iterator
   * @throws IOException on read errors
   */
  public static Iterator<JSONEvent> read(final Reader r) throws IOException {
    return new JSONEventIterator(r);
  }

  /**
   * Consumes events up to the matching END_ARRAY and recurses for nested containers, so each call
   * returns when its own bracket closes; running out of events throws eof.
   */
  private static JSONBuilder array(final Iterator<JSONEvent> json) {
    final List<JSONValue<?>> values = new ArrayList<JSONValue<?>>();

    while (json.hasNext()) {
      final JSONEvent value = json.next();

      switch (value.type()) {
      case START_OBJECT:
        values.add(JSONBuilder.v(object(json)));
        break;
      case START_ARRAY:
        values.add(JSONBuilder.v(array(json)));
        break;
      case NUMERIC_VALUE:
        values.add(JSONBuilder.v(value.numberValue()));
        break;
      case STRING_VALUE:
        values.add(JSONBuilder.v(value.stringValue()));
        break;
      case BOOLEAN_VALUE:
        values.add(JSONBuilder.v(value.booleanValue()));
        break;
      case NULL_VALUE:
        // The cast selects the String overload of v to store a JSON null.
        values.add(JSONBuilder.v((String)null));
        break;
      case END_ARRAY:
        return JSONBuilder.a(values);
      default:
        throw error(value.toString(), "value", "]");
      }
    }

    throw eof("]");
  }

  /**
   * Reads name/value pairs until END_OBJECT; each PROPERTY_NAME is followed at once by pulling its
   * value event, and nested containers are built by recursion before the property is added.
   */
  private static JSONBuilder object(final Iterator<JSONEvent> json) {
    final JSONBuilder b = JSONBuilder.o();

    while (json.hasNext()) {
      final JSONEvent event = json.next();

      switch (event.type()) {
      case PROPERTY_NAME:
        final JSONEvent value = json.next();

        switch (value.type()) {
        case START_OBJECT:
          b.p(event.propertyName(), JSONBuilder.v(object(json)));
          break;
        case START_ARRAY:
          b.p(event.propertyName(), JSONBuilder.v(array(json)));
          break;
        case NUMERIC_VALUE:
          b.p(event.propertyName(), JSONBuilder.v(value.numberValue()));
          break;
        case STRING_VALUE:
          b.p(event.propertyName(), JSONBuilder.v(value.stringValue()));
          break;
        case BOOLEAN_VALUE:
          b.p(event.propertyName(), JSONBuilder.v(value.booleanValue()));
          break;
        case NULL_VALUE:
          b.p(event.propertyName(), JSONBuilder.v((String)null));
          break;
        }

        break;
      case END_OBJECT:
        return b;
      default:
        throw error(event.toString(), "value", "}");
      }
    }

    throw eof("}");
  }

  /**
   * Each advance reads just enough characters for one event; previous decides which tokens are
   * legal next, and scope records the open containers so that what follows a finished value is
   * read by array or object rules.
   */
  private static final class JSONEventIterator extends AbstractIterator<JSONEvent> {
    private JSONEventIterator(final Reader r) {
      this.r = new PushbackReader(r);
    }

    @Override
    protected JSONEvent advance() {
      JSONEvent event = null;

      try {
        // A null previous means no event is current, so the document must open with { or [.
        if (previous == null) {
          event = objectOrArray(r);
        } else if (previous == JSONEvent.Type.START_OBJECT) {
          event = nameOrEndObject(r);
        } else if (previous == JSONEvent.Type.START_ARRAY) {
          event = valueOrEndArray(r);
        } else if (previous == JSONEvent.Type.PROPERTY_NAME) {
          // The value comes next; value itself consumes the ':' that delimiters demands.
          final int c = read(r);
          event = value(c, r);
        } else {
          // After a scalar or closer, the innermost open container decides between array and
          // object rules.
          event = valueOrEndArrayOrNameOrEndObjectOrEndDocument(r);
        }
      } catch (final IOException e) {
        // advance declares no checked exceptions, so I/O failures are rethrown unchecked.
        throw new RuntimeException(e);
      }

      if (event != null) {
        previous = event.type();
      } else {
        previous = null;
      }

      // The stack is updated after previous is set, so openers push and closers pop their
      // container; after [ { the top stays START_OBJECT until } pops it, which keeps inArray and
      // inObject tied to the innermost bracket.
      if (JSONEvent.Type.START_OBJECT == previous || JSONEvent.Type.START_ARRAY == previous) {
        scope.push(previous);
      } else if (JSONEvent.Type.END_OBJECT == previous || JSONEvent.Type.END_ARRAY == previous) {
        scope.pop();
      }

      return event;
    }

    /**
     * After a scalar or closer the character must be ',', and after a property name it must be
     * ':'; after an opener nothing is required. Returns the first non-whitespace character after
     * the separator. Callers test for ] or } before calling this, so a closer needs no comma.
     */
    private int delimiters(final Reader r, final int c) throws IOException {
      int _c = c;

      if (previous == JSONEvent.Type.STRING_VALUE
       || previous == JSONEvent.Type.NUMERIC_VALUE
       || previous == JSONEvent.Type.BOOLEAN_VALUE
       || previous == JSONEvent.Type.NULL_VALUE
       || previous == JSONEvent.Type.END_OBJECT
       || previous == JSONEvent.Type.END_ARRAY) {
        if (_c != ',') {
          throw error("" + (char)_c, ",");
        }

        _c = read(r);
      } else if (previous == JSONEvent.Type.PROPERTY_NAME) {
        if (_c != ':') {
          throw error("" + (char)_c, ":");
        }

        _c = read(r);
      }

      return _c;
    }

    private boolean inArray() {
      if (!scope.isEmpty()) {
        return (scope.peek() == JSONEvent.Type.START_ARRAY);
      } else {
        return false;
      }
    }

    private boolean inObject() {
      if (!scope.isEmpty()) {
        return (scope.peek() == JSONEvent.Type.START_OBJECT);
      } else {
        return false;
      }
    }

    /**
     * The first character was already consumed by value; the rest are compared one by one, and the
     * error shows the text read so far, e.g. tru3 for input tru3.
     */
    private void literalMatches(final CharSequence literal, final char first, final Reader r) throws IOException {
      final StringBuilder b = new StringBuilder();
      b.append(first);

      for (int i = 1; i < literal.length(); i++) {
        final int c = r.read();

        if (c == -1) {
          throw valueError("EOF");
        }

        final char ch = (char)c;
        b.append(ch);

        if (ch != literal.charAt(i)) {
          throw valueError(b);
        }
      }
    }

    private JSONEvent nameOrEndObject(final Reader r) throws IOException {
      JSONEvent event = null;
      int c = read(r);

      // '}' is tested before delimiters, so an object may close right after a value; otherwise a
      // comma (unless the object just opened) and then a quoted name must follow. Returns null if
      // the input ends here.
      while (event == null && c != -1) {
        if (c == '}') {
          event = JSONEvent.endObject();
        } else {
          c = delimiters(r, c);

          if (c != '"') {
            throw error("" + (char)c, "}", "\"");
          }

          event = readString(JSONEvent.Type.PROPERTY_NAME, r);
        }
      }

      return event;
    }

    private JSONEvent objectOrArray(final Reader r) throws IOException {
      JSONEvent event = null;
      int c = read(r);

      while (event == null && c != -1) {
        final char ch = (char)c;

        if (ch == '{') {
          event = JSONEvent.startObject();
        } else if (ch == '[') {
          event = JSONEvent.startArray();
        } else {
          throw error("" + ch, "{", "[");
        }
      }

      // Empty or all-whitespace input ends up here.
      if (event == null) {
        throw eof("{", "[");
      }

      return event;
    }

    /**
     * The one-character buffer belongs to this parser, so parsers on other threads cannot overwrite
     * its pushed character.
     */
    private void push(final int c) throws IOException {
      // A PushbackReader made with the one-argument constructor holds a single character, so only
      // one may be pending at a time; readNumber is the only caller.
      pushBack[0] = (char)c;
      r.unread(pushBack);
    }

    /**
     * Skips characters that Character.isWhitespace accepts and returns the next one, or -1 at end
     * of input.
     */
    private int read(final Reader r) throws IOException {
      int c = r.read();
      char ch = (char)c;

      while (c != -1 && Character.isWhitespace(ch)) {
        c = r.read();
        ch = (char)c;
      }

      return c;
    }

    private JSONEvent readFalse(final Reader r) throws IOException {
      literalMatches(FALSE, 'f', r);
      return JSONEvent.falseValue();
    }

    private JSONEvent readNull(final Reader r) throws IOException {
      literalMatches(NULL, 'n', r);
      return JSONEvent.nullValue();
    }

    /**
     * Appends characters while the buffer still passes PrimitiveTypes.isNumeric; the first
     * character that makes it fail is pushed back for the next token and dropped from the buffer.
     * Text containing '.' or 'e'/'E' becomes a Double (1e3 gives 1000.0), other text a Long (42
     * gives 42). If the input ends while the text is still numeric, null is returned and value
     * reports EOF.
     */
    @SuppressWarnings("boxing")
    private JSONEvent readNumber(final char first, final Reader r) throws IOException {
      JSONEvent event = null;
      final StringBuilder b = new StringBuilder();
      b.append(first);

      int c = r.read();

      while (event == null && c != -1) {
        b.append((char)c);

        if (PrimitiveTypes.isNumeric(b)) {
          c = r.read();
        } else {
          push(c);
          b.deleteCharAt(b.length() - 1);

          final String text = b.toString();

          if (text.contains(".") || text.toLowerCase().contains("e")) {
            event = JSONEvent.numericValue(new Double(text));
          } else {
            event = JSONEvent.numericValue(new Long(text));
          }
        }
      }

      return event;
    }

    /**
     * Called after the opening quote; reads to the first unescaped quote, decoding escapes, and
     * returns a string value or a property name according to type. If the input ends first, eof is
     * thrown.
     */
    private JSONEvent readString(final JSONEvent.Type type, final Reader r) throws IOException {
      JSONEvent event = null;
      final StringBuilder b = new StringBuilder();
      boolean escaped = false;
      int c = r.read();

      while (event == null && c != -1) {
        final char ch = (char)c;

        if (escaped || ch != '\\') {
          if (escaped) {
            switch (ch) {
            case '\"':
            case '\\':
              b.append(ch);
              break;
            case 't':
              b.append('\t');
              break;
            case 'b':
              b.append('\b');
              break;
            case 'n':
              b.append('\n');
              break;
            case 'r':
              b.append('\r');
              break;
            case 'f':
              b.append('\f');
              break;
            case 'u':
              final char[] hex = new char[4];
              // Exactly four characters must follow the backslash and u; they are parsed as hex,
              // so 0041 yields 65, the character A, and non-hex characters make Integer.parseInt
              // throw NumberFormatException.
              final int n = Readers.read(r, hex);

              if (n < 4) {
                throw error("\\u" + new String(hex), "\\unnnn where n is a hexadecimal digit");
              }

              final int i = Integer.parseInt(new String(hex), 16);
              b.append((char)i);
              break;
            default:
              throw error("\\" + ch, "\\\"", "\\\\", "\\b", "\\f", "\\n", "\\r", "\\t", "\\unnnn where n is a hexadecimal digit");
            }

            escaped = false;
          } else {
            if (ch != '"') {
              b.append(ch);
            } else {
              // closing quote: return without consuming any further input
              if (type == JSONEvent.Type.STRING_VALUE) {
                return JSONEvent.stringValue(b);
              } else {
                return JSONEvent.propertyName(b);
              }
            }
          }
        } else {
          escaped = true;
        }

        c = r.read();
      }

      throw eof("\"");
    }

    private JSONEvent readTrue(final Reader r) throws IOException {
      literalMatches(TRUE, 't', r);
      return JSONEvent.trueValue();
    }

    /**
     * first is the character the caller already read; delimiters consumes the required ',' or ':'
     * before the value, and the character after it chooses the kind of value, with '-' or a digit
     * starting a number.
     */
    private JSONEvent value(final int first, final Reader r) throws IOException {
      JSONEvent event = null;
      int c1 = first;

      if (c1 != -1) {
        c1 = delimiters(r, c1);
        final char ch = (char)c1;

        if (ch == '{') {
          event = JSONEvent.startObject();
        } else if (ch == '[') {
          event = JSONEvent.startArray();
        } else if (ch == '\"') {
          event = readString(JSONEvent.Type.STRING_VALUE, r);
        } else if (ch == '-' || Character.isDigit(ch)) {
          event = readNumber(ch, r);
        } else if (ch == 't') {
          event = readTrue(r);
        } else if (ch == 'f') {
          event = readFalse(r);
        } else if (ch == 'n') {
          event = readNull(r);
        } else {
          throw valueError("" + ch);
        }
      }

      if (event == null) {
        throw valueError("EOF");
      }

      return event;
    }

    private IllegalStateException valueError(final CharSequence actual) {
      return error(actual, "{", "[", "\"", "number", "true", "false", "null");
    }

    /**
     * ']' is tested before value runs delimiters, so it closes the array without a comma; input
     * ending here throws eof.
     */
    private JSONEvent valueOrEndArray(final Reader r) throws IOException {
      JSONEvent event = null;
      int c = read(r);

      while (event == null && c != -1) {
        if (c == ']') {
          event = JSONEvent.endArray();
        } else {
          event = value(c, r);
        }
      }

      if (event == null) {
        throw eof("]");
      }

      return event;
    }

    /**
     * Returns null when no container is open, meaning the top-level value has closed.
     */
    private JSONEvent valueOrEndArrayOrNameOrEndObjectOrEndDocument(final Reader r) throws IOException {
      JSONEvent event = null;

      if (inArray()) {
        event = valueOrEndArray(r);
      } else if (inObject()) {
        event = nameOrEndObject(r);
      } else {
        event = null;
      }

      return event;
    }

    /**
     * Type of the last event returned; null before the first event and again after the document
     * ends.
     */
    private JSONEvent.Type previous = null;
    private final PushbackReader r;
    /**
     * Holds START_OBJECT or START_ARRAY for each container opened but not yet closed.
     */
    private final Stack<JSONEvent.Type> scope = new Stack<JSONEvent.Type>();

    private final char[] pushBack = new char[1];
  }
}
