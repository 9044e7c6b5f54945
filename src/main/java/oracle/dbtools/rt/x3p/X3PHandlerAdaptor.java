/*
 * Supplies an empty body for each X3PHandler event, so a subclass overrides only the events it
 * reacts to.
 */
package oracle.dbtools.rt.x3p;

import javax.xml.namespace.QName;

import oracle.dbtools.rt.x3p.buffer.BufferHandle;

/**
 * An {@link X3PHandler} that ignores every event; subclasses override what they need.
 */
public class X3PHandlerAdaptor implements X3PHandler {

  @Override
  public void characters(char[] ch, int start, int length) {
  }

  @Override
  public void endDocument() {
  }

  @Override
  public void endElement(QName name) {
  }

  @Override
  public void endPrefixMapping(String prefix) {
  }

  @Override
  public void processingInstruction(String target, String data) {
  }

  @Override
  public void skippedEntity(String name) {
  }

  @Override
  public void startDocument() {
  }

  @Override
  public void startElement(QName name, X3PAttributes atts) {
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
  }

  /**
   * The handle is neither read nor closed here; a subclass that receives streams decides what
   * becomes of it.
   */
  @Override
  public void stream(BufferHandle stream) {
  }

}
