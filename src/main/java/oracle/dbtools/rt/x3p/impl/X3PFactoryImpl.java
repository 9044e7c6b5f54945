package oracle.dbtools.rt.x3p.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;

import oracle.dbtools.rt.x3p.X3PFilter;
import oracle.dbtools.rt.x3p.X3PFilterChain;
import oracle.dbtools.rt.x3p.X3PReader;
import oracle.dbtools.rt.x3p.X3PWriterOptions;

/**
 * Factory implementation.
 */
public class X3PFactoryImpl
{
  /**
   * Create a filter chain.
   * @param filters Filters.
   * @return Filter chain.
   */
  public static X3PFilterChain chain(X3PFilter... filters)
  {
    return new Chain(filters);
  }
  
  /**
   * Compose a set of readers.
   * @param reader Initial reader.
   * @return Composite iterable with handles pulled.
   */
  public static Iterable<X3PReader> compose(X3PReader reader)
  {
    return X3PReaderAdaptor.compose(reader);
  }
  
  /**
   * Create readers for an iterator of events.
   * @param events Events.
   * @return Readers.
   */
  public static Iterable<X3PReader> newReader(Iterator<Event> events)
  {
    return X3PReaderAdaptor.wrap(events);
  }
  
  /**
   * Create a reader for a StAX source.
   * 
   * @param input StAX source.
   * @return X3P reader.
   */
  public static X3PReader newReader(Source input)
  {
    // The wrapped adaptor yields exactly one reader, so next() returns it.
    return X3PReaderAdaptor.wrap(new StAXEventIterator(input)).iterator().next();
  }
  
  /**
   * Get a new stream for an X3P reader
   * 
   * @param input X3P reader.
   * @param options Writer options.
   * @return Stream.
   * @throws IOException
   */
  public static InputStream newStream(X3PReader input, X3PWriterOptions options) throws IOException
  {
    return new X3PStream(input, options);
  }
  
  /**
   * Create a new writer.
   * @param output Stream result.
   * @param options Writer options.
   * @throws IOException
   */
  public static X3PWriter newWriter(StreamResult output, X3PWriterOptions options) throws IOException
  {
    return new X3PWriter(output, options);
  }
  
  /**
   * Derive a <tt>QName</tt>.
   * 
   * @param uri  Namespace URI.
   * @param localName Local name.
   * @param qName Extended quaified name.
   * @return Name.
   */
  public static QName qName(String uri, String localName, String qName)
  {
    String prefix = "";
    // When the qualified name differs from the local name it is taken to be "prefix:local"; for
    // example "x:item" with local name "item" gives prefix "x".
    if (!qName.equals(localName)) {
      prefix = qName.substring(0, qName.indexOf(':'));
    }
    return new QName(uri, localName, prefix);
  }
}
