package oracle.dbtools.rt.x3p;

import javax.xml.namespace.QName;

import oracle.dbtools.rt.x3p.buffer.BufferHandle;

/**
 * A filter applied to the events of an {@link X3PReader}. Each event is
 * passed together with a {@link Mutator} through which the filter can insert
 * event streams before or after the event or suppress it.
 */
public interface X3PFilter {

  /**
   * Interface to a mutator that defines how a stream is to be merged with the
   * current event. The mutator takes one or more XML streams which are
   * emitted before or after the current event, or suppresses it.
   */
  interface Mutator {

    /**
     * Prepend the given event stream. Note that when a preceding readers value
     * is supplied, the stream is to be emitted before the matched stream is
     * emitted.
     * 
     * @param reader the readers to emit before the match
     */
    void before(Iterable<X3PReader> reader);

    /**
     * Append the given event stream. Note that when a completing readers value
     * is supplied, the stream is to be emitted after the matched stream is
     * emitted.
     * 
     * @param reader the readers to emit after the match
     */
    void after(Iterable<X3PReader> reader);

    /**
     * Suppress the current event stream.
     */
    void suppress();

  }

  /**
   * Processes a character stream.
   * 
   * @param ch the chars
   * @param start the index position to start reading
   * @param length the number of characters to read starting at start
   * @param mutator the {@link Mutator} callback to pass to the filters
   */
  void characters(char[] ch, int start, int length, Mutator mutator);

  /**
   * Processes the document-end event.
   * 
   * @param mutator the {@link X3PFilter.Mutator} callback to pass to the filters
   */
  void endDocument(Mutator mutator);

  /**
   * Processes the end element event.
   * 
   * @param name the qualified name of the end element
   * @param mutator the {@link X3PFilter.Mutator} callback to pass to the filters
   */
  void endElement(QName name, Mutator mutator);

  /**
   * Processes end namespace binding events.
   * 
   * @param prefix the namespace prefix
   * @param mutator the {@link X3PFilter.Mutator} callback to pass to the filters
   */
  void endPrefixMapping(String prefix, Mutator mutator);

  /**
   * Processes any processing instruction state.
   * 
   * @param target the target for which this processing instruction is given
   * @param data the instruction data declared for this instruction
   * @param mutator the {@link X3PFilter.Mutator} callback to pass to the filters
   */
  void processingInstruction(String target, String data, Mutator mutator);

  /**
   * Processes any skipped entity state.
   * 
   * @param name the name of this skipped entity
   * @param mutator the {@link X3PFilter.Mutator} callback to pass to the filters
   */
  void skippedEntity(String name, Mutator mutator);

  /**
   * Processes the start of the document if found.
   * 
   * @param mutator the {@link X3PFilter.Mutator} callback to pass to the filters
   */
  void startDocument(Mutator mutator);

  /**
   * Processes the start of the element event and its supplied attributes.
   * 
   * @param name the element name
   * @param attrs optional attributes that are attached to the element tag
   * @param mutator the {@link X3PFilter.Mutator} callback to pass to the filters
   */
  void startElement(QName name, X3PAttributes attrs, Mutator mutator);

  /**
   * Processes the start of the namespace binding events when found.
   * 
   * @param prefix the namespace prefix
   * @param uri the universal resource identifier (URI)
   * @param mutator the {@link X3PFilter.Mutator} callback to pass to the filters
   */
  void startPrefixMapping(String prefix, String uri, Mutator mutator);

  /**
   * Marks the location that holds a substituted event stream.
   * 
   * @param stream the stream to copy events from
   * @param mutator the {@link X3PFilter.Mutator} callback to pass to the filters
   */
  void stream(BufferHandle stream, Mutator mutator);

}
