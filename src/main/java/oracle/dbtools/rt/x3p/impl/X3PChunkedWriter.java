package oracle.dbtools.rt.x3p.impl;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamResult;

import oracle.dbtools.rt.x3p.X3PAttributes;
import oracle.dbtools.rt.x3p.X3PWriterOptions;
import oracle.dbtools.rt.x3p.buffer.BufferHandle;

/**
 * Special X3P writer which writes streams in referred-to form.
 */
final class X3PChunkedWriter extends X3PWriter
{
  /**
   * Create a chunked writer.
   * 
   * @throws IOException
   */
  public X3PChunkedWriter() throws IOException
  {
    // Uses fixed default options; the meaning of the two flags is defined by X3PWriterOptions.
    this(new X3PWriterOptions(false, true));
  }
  
  /**
   * Create a chunked writer.
   * 
   * @param options Writer options.
   * @throws IOException
   */
  public X3PChunkedWriter(X3PWriterOptions options) throws IOException
  {
    // Output goes to an in-memory StringWriter, which the writer field below retrieves and reset()
    // clears.
    super(new StreamResult(new StringWriter()), options);
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PWriter#endPrefixMapping(String)
   */
  @Override
  public void endPrefixMapping(String prefix)
  {
    super.endPrefixMapping(prefix);
  }
  
  /**
   * Obtain the current handle to a stream, if any.
   * @return Stream.
   */
  public BufferHandle getStream()
  {
    return stream;
  }
  
  /**
   * Reset the state of the <tt>String</tt> buffer and clear any saved stream.
   */
  public void reset()
  {
    // Clears the buffered text so each chunk holds only the output written since the last reset.
    StringBuffer buffer = writer.getBuffer();
    buffer.delete(0, buffer.length());
    stream = null;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PWriter#startElement(QName, X3PAttributes)
   */
  @Override
  public void startElement(QName name, X3PAttributes atts)
  {
    super.startElement(name, atts);
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PWriter#startPrefixMapping(String, String)
   */
  @Override
  public void startPrefixMapping(String prefix, String uri)
  {
    super.startPrefixMapping(prefix, uri);
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PWriter#stream(BufferHandle)
   */
  @Override
  public void stream(BufferHandle stream)
  {
    // A stream is recorded, not written inline; the caller reads it through getStream().
    this.stream = stream;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    return writer.getBuffer().toString();
  }
  
  private BufferHandle stream;
  /**
   * The cast holds because the constructor always passes a StreamResult wrapping a StringWriter.
   */
  private final StringWriter writer = (StringWriter) getStreamResult().getWriter();
}
