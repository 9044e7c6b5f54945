package oracle.dbtools.rt.x3p;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.dbtools.rt.x3p.buffer.BufferHandle;
import oracle.dbtools.rt.x3p.impl.X3PBuilderImpl;

public abstract class X3PBuilder implements Iterable<X3PReader> {

  public static class AttributeBuilder {

    public AttributeBuilder attribute(QName name, String value) {
      attributes.add(X3PBuilderImpl.attribute(name, value));
      return this;
    }

    public AttributeBuilder attribute(String name, String value) {
      return attribute(new QName(name), value);
    }

    public X3PAttributes build() {
      return X3PBuilderImpl.attributes(attributes);
    }

    @Override
    public String toString() {
      return attributes.toString();
    }

    private final List<X3PAttribute> attributes = new ArrayList<X3PAttribute>();

  }

  private final class ReaderIterator implements Iterator<X3PReader> {
    @Override
    public boolean hasNext() {
      // Yields exactly one reader, after which hasNext() becomes false.
      return !built;
    }

    @Override
    public X3PReader next() {
      // Calls build() before setting the flag, so a failing build leaves the iterator able to
      // retry.
      final X3PReader r = X3PBuilder.this.build();
      built = true;
      return r;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    private boolean built = false;
  }

  public abstract X3PBuilder addAttributes(X3PAttributes attributes);

  public abstract X3PReader build();

  public abstract X3PBuilder characters(char[] ch, int start, int length);

  public X3PBuilder characters(String text) {
    // Throws NullPointerException for null text; element() checks for null before calling this.
    final char[] chars = text.toCharArray();
    return characters(chars, 0, chars.length);
  }

  public X3PBuilder element(QName name) {
    return element(name, null);
  }

  public X3PBuilder element(QName name, X3PAttributes attrs) {
    return element(name, attrs, null);
  }

  public X3PBuilder element(QName name, X3PAttributes attrs, String text) {
    // Null text gives an empty element with only start and end events.
    startElement(name, attrs);
    if (text != null) {
      characters(text);
    }
    endElement(name);
    return this;
  }

  public abstract X3PBuilder endDocument();

  public abstract X3PBuilder endElement(QName name);

  public abstract X3PBuilder endPrefixMapping(String prefix);

  @Override
  public Iterator<X3PReader> iterator() {
    return new ReaderIterator();
  }

  public abstract X3PBuilder processingInstruction(String target, String data);

  public abstract X3PBuilder skippedEntity(String name);

  public abstract X3PBuilder startDocument();

  public X3PBuilder startElement(QName name) {
    return startElement(name, null);
  }

  public abstract X3PBuilder startElement(QName name, X3PAttributes attrs);

  public abstract X3PBuilder startPrefixMapping(String prefix, String uri);

  public abstract X3PBuilder stream(BufferHandle stream);

  protected X3PBuilder(boolean emitDocumentEvents) {
    this.emitDocumentEvents = emitDocumentEvents;
  }

  protected final boolean emitDocumentEvents;

  public static AttributeBuilder attributes() {
    return new AttributeBuilder();
  }

  public static X3PAttributes attributes(String... attributePairs) {
    return X3PBuilderImpl.attributes(attributePairs);
  }

  public static X3PBuilder builder() {
    return builder(false);
  }

  public static X3PBuilder builder(boolean emitDocumentEvents) {
    return X3PBuilderImpl.builder(emitDocumentEvents);
  }

  /**
   * Tests the {@link X3PAttributes} vector for validity or a content-less state.
   * Returns true if the vector passed in is empty or null and false otherwise
   * 
   * @param atts the attributes to check for null or zero length
   * @return true if this is null or empty otherwise false
   */
  public static boolean isNullOrEmpty(X3PAttributes atts) {
    return ((atts == null) || (atts.size() == 0));
  }

  /**
   * Merges two {@link X3PAttributes} vectors preserving one with an updated value
   * contained in the other then adds new key/value pairs and returns the
   * result. Parameters may be null.
   * 
   * @param existing the existing attributes
   * @param updated the attributes to merge
   * @return the result of merging the two inputs
   */
  public static X3PAttributes merge(X3PAttributes existing, final X3PAttributes updated) {
    if (existing == null) {
      // If either side is null the other is returned unchanged, and the result may itself be null.
      return updated;
    }
    if (updated == null) {
      return existing;
    }
    List<QName> newKeys = new ArrayList<QName>(updated.size());
    for (X3PAttribute a : updated) {
      newKeys.add(a.getName());
    }
    AttributeBuilder b = X3PBuilder.attributes();
    // Existing attributes keep their order and their values are replaced where updated has a
    // value; for example {a=1,b=2} merged with {b=3,c=4} gives {a=1,b=3,c=4}.
    for (X3PAttribute a : existing) {
      QName name = a.getName();
      String update = updated.get(name);
      if (update == null) {
        b.attribute(name, existing.get(name));
      } else {
        b.attribute(name, updated.get(name));
        // Keys already handled are removed so the final loop adds only names new to existing.
        newKeys.remove(name);
      }
    }
    for (QName n : newKeys) {
      b.attribute(n, updated.get(n));
    }
    return b.build();
  }

  /**
   * Normalizes a QName.
   * 
   * @param matched the matched path
   * @param name the tag name
   * @return the qualified tag name
   */
  public static QName normalizePrefix(X3PPath matched, QName name) {
    for (X3PPath current = matched; current != null; current = current.parent()) {
      // Walks from the matched path toward the root and takes the prefix of the nearest segment
      // with the same namespace; otherwise the name is kept.
      if (current.lastSegment().getNamespaceURI().equals(name.getNamespaceURI())) {
        return new QName(name.getNamespaceURI(), name.getLocalPart(), current.lastSegment()
            .getPrefix());
      }
    }
    return name;
  }
  
  public static final X3PAttributes EMPTY_ATTRIBUTES = attributes().build();
  
  public static final Iterable<X3PReader> EMPTY_ITERABLE = Collections.emptyList();
  
  /**
   * A reader holding only document start and end events.
   */
  public static final X3PReader EMPTY_READER = builder(true).startDocument().endDocument().build();

}
