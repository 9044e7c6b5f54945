package oracle.dbtools.rt.x3p;

import javax.xml.namespace.QName;

import oracle.dbtools.rt.x3p.buffer.BufferHandle;

/**
 * Receives the events of an {@link X3PReader}, in the manner of a SAX content handler.
 */
public interface X3PHandler {

  /**
   * Only ch[start] to ch[start + length - 1] belong to this event, as in SAX.
   */
  void characters(char[] ch, int start, int length);

  void endDocument();

  void endElement(QName name);

  void endPrefixMapping(String prefix);

  void processingInstruction(String target, String data);

  void skippedEntity(String name);

  void startDocument();

  /**
   * Called once per element, paired with endElement for the same name.
   */
  void startElement(QName name, X3PAttributes atts);

  void startPrefixMapping(String prefix, String uri);

  /**
   * Marks the location of a substituted stream whose content is copied as is.
   * 
   * @param stream the stream to copy
   */
  void stream(BufferHandle stream);

}
