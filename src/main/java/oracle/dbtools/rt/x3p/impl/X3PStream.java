package oracle.dbtools.rt.x3p.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.util.AbstractIterator;
import oracle.dbtools.rt.util.ChunkedInputStream;
import oracle.dbtools.rt.x3p.X3PReader;
import oracle.dbtools.rt.x3p.X3PWriterOptions;
import oracle.dbtools.rt.x3p.buffer.BufferHandle;

/**
 * Implementation of the X3P stream format for {@link oracle.dbtools.rt.x3p.X3PReader}.
 */
final class X3PStream extends ChunkedInputStream
{
  /**
   * Obtain a stream.
   * 
   * @param input X3P reader.
   * @param options Writer options.
   * @throws IOException
   */
  public X3PStream(X3PReader input, X3PWriterOptions options) throws IOException
  {
    super(new XmlChunker(input, options));
  }
  
  /**
   * Simple chunker.
   */
  private static class XmlChunker extends AbstractIterator<byte[]> implements Chunker
  {
    public XmlChunker(X3PReader input, X3PWriterOptions options) throws IOException
    {
      this.reader = input;
      this.output = new X3PChunkedWriter(options);
      this.reader.setHandler(output);
    }
    
    /**
     * @see oracle.dbtools.rt.util.AbstractIterator#advance()
     */
    @Override
    public byte[] advance()
    {
      try {
        byte[] chunk = null;
        boolean empty = true;
        boolean more = true;
        while (empty && more) {
          // While a stream is pending its bytes are returned in pieces of at most 4096 bytes before
          // any more events are read.
          if (stream != null) {
            // Read a stream return a chunk.
            // Syntactic sugar: read until end of stream...
            chunk = new byte[CHUNK_SIZE];
            int read = stream.read(chunk);
            // A short read is trimmed, for example to 1000 bytes, and made empty on -1. Only -1 ends
            // the stream: both resources are closed and the next events are read.
            if (read < chunk.length) {
              if (read == -1) {
                chunk = new byte[0];
              }
              else {
                chunk = Arrays.copyOf(chunk, read);
              }
            }
            if (read == -1) {
              stream.close();
              handle.close();
              stream = null;
              handle = null;
            }
            empty = chunk.length == 0;
          }
          else {
            // No pending stream, build a new chunk or obtain a new stream...
            more = reader.next();
            BufferHandle h = output.getStream();
            if (h == null) {
              // Either stream or flush chunk...
              String text = output.toString();
              chunk = text.getBytes("UTF-8");
              output.reset();
              // Empty text, such as from a prefix mapping event, is skipped rather than returned,
              // unless no events remain.
              empty = chunk.length == 0;
            }
            else {
              // Found a stream...
              handle = h;
              stream = handle.getStream();
              // Text buffered before the stream event is discarded here, and the stream is read on
              // the next pass.
              output.reset();
              empty = true;
            }
          }
        }
        return chunk;
      }
      catch (IOException e) {
        // Open stream resources are released before the failure is passed on.
        dispose();
        throw new RuntimeException(e);
      }
      catch (RuntimeException e) {
        dispose();
        throw e;
      }
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see Chunker#close()
     */
    @Override
    public void close() throws IOException
    {
      dispose();
      reader.close();
    }
    
    /**
     * Dispose of resources.
     */
    private void dispose()
    {
      Closeables.close(stream, handle);
    }
    
    private BufferHandle handle;
    private final X3PChunkedWriter output;
    private final X3PReader reader;
    private InputStream stream;
    
    private static final int CHUNK_SIZE = 4096;
  }
}
