package oracle.dbtools.rt.x3p.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.namespace.QName;

import oracle.dbtools.rt.x3p.X3PAttribute;
import oracle.dbtools.rt.x3p.X3PAttributes;
import oracle.dbtools.rt.x3p.X3PBuilder;
import oracle.dbtools.rt.x3p.X3PHandlerAdaptor;
import oracle.dbtools.rt.x3p.X3PReader;
import oracle.dbtools.rt.x3p.buffer.BufferHandle;

/**
 * Standard implementation of a builder for X3P parsers.
 */
public class X3PBuilderImpl extends X3PBuilder
{
  protected X3PBuilderImpl(boolean emitDocumentEvents)
  {
    super(emitDocumentEvents);
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PBuilder#addAttributes(X3PAttributes)
   */
  @Override
  public X3PBuilder addAttributes(final X3PAttributes updated)
  {
    // Find the last startElement...
    final ListIterator<Event> i = events.listIterator(events.size());
    Event e = null;
    // Walks backwards so the most recent startElement is the one updated.
    while (i.hasPrevious() && e == null) {
      e = i.previous();
      if (e.getType() == Event.Type.SE) {
        break;
      }
      e = null;
    }
    if (e == null) {
      // Attributes can only be added after at least one startElement has been recorded.
      throw new IllegalStateException("No startElement event found");
    }
    // Add to this start element...
    e.invoke(new X3PHandlerAdaptor() {
      @Override
      public void startElement(QName name, X3PAttributes existing)
      {
        // The iterator sits just past the found event after previous(), so remove() drops that
        // event and add() puts the merged one at the same position.
        i.remove();
        i.add(Event.startElement(name, X3PBuilder.merge(existing, updated)));
      }
    });
    return this;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PBuilder#build()
   */
  @Override
  public X3PReader build()
  {
    // The single reader reads the recorded events; each call makes a new iterator over the same
    // list.
    return iterator().next();
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PBuilder#characters(char[], int, int)
   */
  @Override
  public X3PBuilder characters(char[] chars, int start, int length)
  {
    events.add(Event.characters(chars, start, length));
    return this;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PBuilder#endDocument()
   */
  @Override
  public X3PBuilder endDocument()
  {
    // Document events are recorded only when the builder was created to emit them; otherwise the
    // call does nothing.
    if (emitDocumentEvents) {
      events.add(Event.endDocument());
    }
    return this;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PBuilder#endElement(QName)
   */
  @Override
  public X3PBuilder endElement(QName name)
  {
    events.add(Event.endElement(name));
    return this;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PBuilder#endPrefixMapping(String)
   */
  @Override
  public X3PBuilder endPrefixMapping(String prefix)
  {
    events.add(Event.endPrefixMapping(prefix));
    return this;
  }
  
  /**
   * Obtain an iterator for events.
   * 
   * @return Iterator.
   */
  public Iterator<Event> eventIterator()
  {
    return events.iterator();
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see Iterable#iterator()
   */
  @Override
  public Iterator<X3PReader> iterator()
  {
    return X3PReaderAdaptor.wrap(eventIterator()).iterator();
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PBuilder#processingInstruction(String, String)
   */
  @Override
  public X3PBuilder processingInstruction(String target, String data)
  {
    events.add(Event.processingInstruction(target, data));
    return this;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PBuilder#skippedEntity(String)
   */
  @Override
  public X3PBuilder skippedEntity(String name)
  {
    events.add(Event.skippedEntity(name));
    return this;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PBuilder#startDocument()
   */
  @Override
  public X3PBuilder startDocument()
  {
    if (emitDocumentEvents) {
      events.add(Event.startDocument());
    }
    return this;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PBuilder#startElement(QName, X3PAttributes)
   */
  @Override
  public X3PBuilder startElement(QName name, X3PAttributes attrs)
  {
    events.add(Event.startElement(name, attrs));
    return this;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PBuilder#startPrefixMapping(String, String)
   */
  @Override
  public X3PBuilder startPrefixMapping(String prefix, String uri)
  {
    events.add(Event.startPrefixMapping(prefix, uri));
    return this;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PBuilder#stream(BufferHandle)
   */
  @Override
  public X3PBuilder stream(BufferHandle stream)
  {
    events.add(Event.stream(stream));
    return this;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("X3PBuilderImpl [events=");
    builder.append(events);
    builder.append("]");
    return builder.toString();
  }
  
  /**
   * Obtain new attribute.
   * @param name Name.
   * @param value String value.
   * @return Attribute.
   */
  public static X3PAttribute attribute(QName name, String value)
  {
    return new X3PAttributeImpl(name, value);
  }
  
  /**
   * Obtain attributes made up of a supplied collection of attributes.
   * 
   * @param attributes Attributes.
   * @return Attributes.
   */
  public static X3PAttributes attributes(Iterable<X3PAttribute> attributes)
  {
    X3PAttributesImpl impl = new X3PAttributesImpl();
    for (X3PAttribute att : attributes) {
      impl.add(att);
    }
    return impl;
  }
  
  /**
   * Obtain attributes made up of supplied name-value pairs.
   * 
   * @param attributePairs Attributes, supplied as alternating name-value pairs.
   * @return Attributes.
   */
  public static X3PAttributes attributes(String... attributePairs)
  {
    // Names and values must come in pairs; for example three strings give an exception.
    if (attributePairs.length % 2 != 0) {
      throw new IllegalArgumentException("Excepted an even number of arguments, " + attributePairs.length + " supplied");
    }
    X3PAttributesImpl attrs = new X3PAttributesImpl();
    for (int i = 0; i < attributePairs.length; i++) {
      String key = attributePairs[i];
      // Moves i onto the value, so the loop steps two strings per pass.
      String value = attributePairs[++i];
      // A pair with a null name or null value is skipped silently rather than added.
      if ((key == null) || (value == null)) {
        continue;
      }
      attrs.add(key, value);
    }
    return attrs;
  }
  
  /**
   * Obtain an X3P builder.
   * 
   * @param emitDocumentEvents Emit <tt>startDocument</tt> and <tt>endDocument</tt> events (<tt>true</tt>) or <b>not</b> (<tt>false</tt>).
   * 
   * @return X3P builder implementation.
   */
  public static X3PBuilderImpl builder(boolean emitDocumentEvents)
  {
    return new X3PBuilderImpl(emitDocumentEvents);
  }
  
  private final List<Event> events = new ArrayList<>();
}
