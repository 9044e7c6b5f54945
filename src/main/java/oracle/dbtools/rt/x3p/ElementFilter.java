package oracle.dbtools.rt.x3p;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MatchFilter that applies equality method to all element events. Maintains a
 * buffer that collects character data which is passed to
 * {@link #element(X3PPath, X3PAttributes, String, X3PFilter.Mutator)} at the location
 * of endElement causing the character sequence to be joined into a single
 * string and strings separated by entity events to be concatenated into a
 * single piece of character data.
 */
public class ElementFilter extends MatchFilter {

  /**
   * Constructs an element filter for one or more paths.
   * 
   * @param paths the paths to match
   */
  public ElementFilter(X3PPath... paths) {
    super(paths);
  }

  @Override
  protected void characters(X3PPath path, char[] ch, int offset, int length, X3PFilter.Mutator mutator) {
    // Text may arrive in several chunks for one element; each is appended so element() receives
    // the whole content at once.
    buffers.get(path).append(ch, offset, length);
  }

  /**
   * Applies the matched filter between the start and end elements.
   * 
   * @param path the fully qualified XPath of the matched element
   * @param attrs any attributes found on the start element for convenience
   * @param text the full content collected between the start and end element
   *          tags
   * @param mutator allows subclasses to {@link X3PFilter.Mutator#before(Iterable)},
   *          {@link X3PFilter.Mutator#after(Iterable)} or {@link X3PFilter.Mutator#suppress()}
   *          XML streams
   */
  protected void element(X3PPath path, X3PAttributes attrs, String text, X3PFilter.Mutator mutator) {

  }

  @Override
  protected void endElement(X3PPath path, X3PFilter.Mutator mutator) {
    // Assumes startElement created a buffer for this path; attributes may be absent, in which case
    // element() gets null.
    element(path, attributes.get(path), buffers.get(path).toString(), mutator);
    // State is dropped on each end so a later sibling with the same path starts with an empty
    // buffer.
    buffers.remove(path);
    if(attributes.containsKey(path)) {
      attributes.remove(path);
    }
  }

  @Override
  protected void startElement(X3PPath path, X3PAttributes attrs, X3PFilter.Mutator mutator) {
    // Buffers are keyed by path, so a nested element with an identical path would replace the
    // outer one's buffer.
    buffers.put(path, new StringBuilder());
    if(attrs!=null) {
      attributes.put(path, attrs);
    }
  }

  /** The element attributes, if any. */
  private final Map<X3PPath, X3PAttributes> attributes = new LinkedHashMap<X3PPath, X3PAttributes>();
  /** The element buffer, is maintained as long as the element maintains state. */
  private final Map<X3PPath, StringBuilder> buffers = new LinkedHashMap<X3PPath, StringBuilder>();

}
