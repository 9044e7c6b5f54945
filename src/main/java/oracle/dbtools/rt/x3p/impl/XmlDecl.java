/*
 * Every callback except setDocumentLocator first calls start, which acts only once and guards that
 * with the started flag, the only state that changes. So the wrapped handler receives exactly one
 * startDocument, before any other event, however the incoming stream begins. The declaration is
 * written straight to the writer, not through the wrapped handler, before that handler's
 * startDocument is called.
 */
package oracle.dbtools.rt.x3p.impl;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Passes SAX events to a serializer, starting its document on the first event (a stream without
 * document events still serializes) and writing the XML declaration first if asked to. The writer
 * is flushed at the end of the document and closed with this handler.
 */
final class XmlDecl implements ContentHandler, Closeable
{
  XmlDecl(boolean emitDecl, ContentHandler handler, Writer writer)
  {
    this.emitDecl = emitDecl;
    this.handler = handler;
    this.writer = writer;
  }
  
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    start();
    handler.characters(ch, start, length);
  }
  
  @Override
  public void close() throws IOException
  {
    writer.close();
  }
  
  @Override
  public void endDocument() throws SAXException
  {
    start();
    handler.endDocument();
    try {
      // ContentHandler methods may throw only SAXException, so the flush's IOException is wrapped,
      // as in start.
      writer.flush();
    }
    catch (IOException e) {
      throw new SAXException(e);
    }
  }
  
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    start();
    handler.endElement(uri, localName, qName);
  }
  
  @Override
  public void endPrefixMapping(String prefix) throws SAXException
  {
    start();
    handler.endPrefixMapping(prefix);
  }
  
  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
  {
    start();
    handler.ignorableWhitespace(ch, start, length);
  }
  
  @Override
  public void processingInstruction(String target, String data) throws SAXException
  {
    start();
    handler.processingInstruction(target, data);
  }
  
  @Override
  public void setDocumentLocator(Locator locator)
  {
    // Passing the locator does not count as an event, so it neither starts the document nor writes
    // the declaration.
    handler.setDocumentLocator(locator);
  }
  
  @Override
  public void skippedEntity(String name) throws SAXException
  {
    start();
    handler.skippedEntity(name);
  }
  
  @Override
  public void startDocument() throws SAXException
  {
    // Forwards nothing itself: start has already sent or now sends the single startDocument, and a
    // repeated call is dropped.
    start();
  }
  
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
  {
    start();
    handler.startElement(uri, localName, qName, atts);
  }
  
  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException
  {
    start();
    handler.startPrefixMapping(prefix, uri);
  }
  
  private void start() throws SAXException
  {
    if (started) {
      return;
    }
    // Set before writing, so after a failed write later events neither retry the declaration nor
    // call the wrapped startDocument.
    started = true;
    if (emitDecl) {
      try {
        writer.write(DECL);
      }
      catch (IOException e) {
        throw new SAXException(e);
      }
    }
    handler.startDocument();
  }
  
  private final boolean emitDecl;
  private final ContentHandler handler;
  private boolean started = false;
  private final Writer writer;
  
  private static final String DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
}
