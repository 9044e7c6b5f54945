package oracle.dbtools.rt.x3p.impl;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.util.AbstractIterator;

/**
 * Parses a source with a StAX stream reader, one event at a time. Prefix mappings come before the
 * start tag that declares them and after the matching end tag; comments and DTDs are dropped.
 * Parse errors surface as unchecked {@link X3PParseException}s.
 */
class StAXEventIterator extends AbstractIterator<Event> implements Closeable
{
  /**
   * A source that cannot be opened fails here, already as an X3PParseException.
   */
  StAXEventIterator(Source input)
  {
    this.input = input;
    try {
      // A factory of its own, as factories are not safe to share between threads; no DTD is read,
      // so no external subset or entity is fetched.
      final XMLInputFactory factory = XMLInputFactory.newDefaultFactory();
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      this.reader = factory.createXMLStreamReader(input);
    }
    catch (XMLStreamException e) {
      throw new X3PParseException(e.getMessage(), e);
    }
  }
  
  /**
   * Closes the parser and the stream or reader of the source.
   */
  @Override
  public void close()
  {
    try {
      reader.close();
    }
    catch (XMLStreamException e) {
      // closing anyway
    }
    // Closing the StAX reader does not close the underlying input, so a stream source's stream or
    // reader is closed here.
    if (input instanceof StreamSource) {
      Closeables.close(((StreamSource) input).getInputStream(), ((StreamSource) input).getReader());
    }
  }
  
  @Override
  protected Event advance()
  {
    try {
      // One reader state may queue no event (a comment or DTD) or several (prefix mappings plus a
      // start tag). Reading continues until something is queued or the input ends.
      while (pending.isEmpty() && !ended) {
        // The current state is read before next(), so the first call reports START_DOCUMENT, where
        // a new reader is positioned.
        read(reader.getEventType());
        if (reader.hasNext()) {
          reader.next();
        }
        else {
          // After END_DOCUMENT nothing more is read. Once the queue drains, poll() gives null.
          ended = true;
        }
      }
    }
    catch (XMLStreamException e) {
      throw new X3PParseException(e.getMessage(), e);
    }
    return pending.poll();
  }
  
  /** Queue the events for the reader's current state. */
  private void read(int type)
  {
    switch (type) {
    case XMLStreamConstants.START_DOCUMENT:
      pending.add(Event.startDocument());
      break;
    case XMLStreamConstants.END_DOCUMENT:
      pending.add(Event.endDocument());
      break;
    case XMLStreamConstants.START_ELEMENT:
      for (int i = 0; i < reader.getNamespaceCount(); i++) {
        // The default namespace has a null prefix, which becomes "".
        pending.add(Event.startPrefixMapping(text(reader.getNamespacePrefix(i)), text(reader.getNamespaceURI(i))));
      }
      X3PAttributesImpl attrs = new X3PAttributesImpl();
      for (int i = 0; i < reader.getAttributeCount(); i++) {
        attrs.add(reader.getAttributeName(i), reader.getAttributeValue(i));
      }
      pending.add(Event.startElement(name(), attrs));
      break;
    case XMLStreamConstants.END_ELEMENT:
      // On an end tag, StAX gives the namespaces going out of scope, so their end mappings follow
      // the end element.
      pending.add(Event.endElement(name()));
      for (int i = 0; i < reader.getNamespaceCount(); i++) {
        pending.add(Event.endPrefixMapping(text(reader.getNamespacePrefix(i))));
      }
      break;
    case XMLStreamConstants.CHARACTERS:
    case XMLStreamConstants.CDATA:
    case XMLStreamConstants.SPACE:
      // The reader may reuse this array, and Event.characters copies the range before the next
      // read.
      pending.add(Event.characters(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength()));
      break;
    case XMLStreamConstants.PROCESSING_INSTRUCTION:
      pending.add(Event.processingInstruction(reader.getPITarget(), reader.getPIData()));
      break;
    case XMLStreamConstants.ENTITY_REFERENCE:
      // This happens only for a reference the reader leaves unreplaced.
      pending.add(Event.skippedEntity(reader.getLocalName()));
      break;
    // Comments, DTDs and other states are dropped.
    default:
      break;
    }
  }
  
  private QName name()
  {
    // QName rejects a null prefix, so absent parts become "".
    return new QName(text(reader.getNamespaceURI()), reader.getLocalName(), text(reader.getPrefix()));
  }
  
  /** StAX gives null for an absent prefix or namespace. */
  private static String text(String s)
  {
    return s == null ? "" : s;
  }
  
  private boolean ended = false;
  private final Source input;
  private final Deque<Event> pending = new ArrayDeque<>();
  private final XMLStreamReader reader;
}
