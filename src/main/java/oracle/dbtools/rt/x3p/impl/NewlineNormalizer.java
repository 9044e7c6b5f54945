package oracle.dbtools.rt.x3p.impl;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.stream.StreamResult;

/**
 * Writes every line end as a single '\n', whatever line separator the serializer uses. Nothing is
 * held back, so each write reaches the target at once.
 */
final class NewlineNormalizer extends FilterWriter
{
  private NewlineNormalizer(Writer out)
  {
    super(out);
  }
  
  @Override
  public void write(char[] cbuf, int off, int len) throws IOException
  {
    // Each char goes through write(int), so the '\r' state spans calls. A "\r" that ends one write
    // and a "\n" that starts the next still give one '\n'.
    for (int i = off; i < off + len; i++) {
      write(cbuf[i]);
    }
  }
  
  @Override
  public void write(int c) throws IOException
  {
    // "\r\n" and a lone '\r' both become '\n'.
    if (c == '\r') {
      out.write('\n');
    }
    else if (c != '\n' || !cr) {
      out.write(c);
    }
    // Remembering a '\r' drops the '\n' after it. For example, "a\r\nb" is written as "a\nb".
    cr = c == '\r';
  }
  
  @Override
  public void write(String str, int off, int len) throws IOException
  {
    write(str.toCharArray(), off, len);
  }
  
  private boolean cr = false;
  
  /**
   * Obtain a result that writes through a normalizer to the writer of the given result, or to its
   * stream encoded as UTF-8.
   * 
   * @param output Stream result.
   * @return Result with a writer.
   */
  static StreamResult normalize(StreamResult output)
  {
    Writer w = output.getWriter();
    if (w == null) {
      // A result with no writer has its stream encoded here, so the stream must be set.
      w = new OutputStreamWriter(output.getOutputStream(), StandardCharsets.UTF_8);
    }
    return new StreamResult(new NewlineNormalizer(w));
  }
}
