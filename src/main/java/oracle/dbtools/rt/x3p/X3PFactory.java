/*
 * Provides static entry points to the X3P pipeline, mostly delegating to X3PFactoryImpl. A typical
 * path opens an X3PReader from an InputStream or Source and wraps it as an iterable with compose.
 * It then runs the reader through a chain built from X3PFilter instances and either drains it into
 * an X3PHandler or serializes it back into an InputStream. The compose overloads for filter arrays
 * only flatten arrays, so a chain can be assembled from parts. Overloads taking an InputStream,
 * OutputStream, Writer or StreamResult, and newStream with a reader, reject null with
 * NullPointerException.
 */
package oracle.dbtools.rt.x3p;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Iterator;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.dbtools.rt.x3p.impl.Event;
import oracle.dbtools.rt.x3p.impl.X3PFactoryImpl;

public class X3PFactory {

  public static X3PFilterChain chain(X3PFilter... filters) {
    return X3PFactoryImpl.chain(filters);
  }

  public static X3PFilter[] compose(X3PFilter... filters) {
    // Returns the varargs array itself; a caller passing an existing array gets that same array
    // back.
    return filters;
  }

  /**
   * Flattens into one new array in argument order, skipping null arrays; for example, A, [B, C]
   * and D give [A, B, C, D].
   */
  public static X3PFilter[] compose(X3PFilter start, X3PFilter[] next, X3PFilter... filters) {
    return recompose(compose(start), next, filters);
  }

  public static X3PFilter[] compose(X3PFilter[] first, X3PFilter... filters) {
    return recompose(first, filters);
  }

  public static Iterable<X3PReader> compose(X3PReader... reader) {
    // Only a single reader is accepted; zero or several readers raise a RuntimeException.
    if((reader.length==1)) {
      return X3PFactoryImpl.compose(reader[0]);
    }
    throw new RuntimeException("composing more than one item has been found to be redundant, expect the compose method to be removed in the near future");
  }

  public static void drain(X3PHandler w, X3PReader r) throws IOException {
    // The handler is set before pulling; the loop then calls next() until it returns false.
    r.setHandler(w);
    while (r.next()) {
    }
  }

  public static X3PReader newReader(InputStream stream) throws IOException {
    if(stream==null) {
      throw new NullPointerException();
    }
    return newReader(new StreamSource(stream));
  }

  public static X3PReader newReader(InputStream stream, X3PFilter... filters) throws IOException {
    if(stream==null) {
      throw new NullPointerException();
    }
    return chain(filters).filter(compose(newReader(stream)));

  }

  public static X3PReader newReader(Source input) throws IOException {
    return X3PFactoryImpl.newReader(input);
  }

  public static InputStream newStream(InputStream input, X3PFilter... filters) throws IOException {
    if(input==null||filters==null) {
      throw new NullPointerException();
    }
    X3PFilterChain chain = chain(filters);
    X3PReader r = chain.filter(compose(newReader(input)));
    return newStream(r, new X3PWriterOptions(true, true));
  }

  public static InputStream newStream(InputStream input, X3PFilterChain chain) throws IOException {
    if(input==null||chain==null) {
      throw new NullPointerException();
    }
    X3PReader r = chain.filter(compose(newReader(input)));
    return newStream(r, new X3PWriterOptions(true, true));
  }

  public static InputStream newStream(Iterator<Event> events) throws IOException {
    // Only the first reader from the iterable built over the events is serialized.
    return newStream(X3PFactoryImpl.newReader(events).iterator().next(), new X3PWriterOptions(true, true));
  }

  public static InputStream newStream(X3PReader input, X3PWriterOptions options) throws IOException {
    if(input==null) {
      throw new NullPointerException();
    }
    return X3PFactoryImpl.newStream(input, options);
  }

  public static X3PHandler newWriter(OutputStream output, X3PWriterOptions options) throws IOException {
    if(output==null) {
      throw new NullPointerException();
    }
    return newWriter(new StreamResult(output), options);
  }

  public static X3PHandler newWriter(StreamResult output, X3PWriterOptions options) throws IOException {
    if(output==null) {
      throw new NullPointerException();
    }
    return X3PFactoryImpl.newWriter(output, options);
  }

  public static X3PHandler newWriter(Writer output, X3PWriterOptions options) throws IOException {
    if(output==null) {
      throw new NullPointerException();
    }
    return newWriter(new StreamResult(output), options);
  }

  /**
   * Works in two passes: the first sums the lengths of the non-null arrays, and the second copies
   * them in order. For [A], null, [B, C] the count is 3 and the result is [A, B, C]; with no
   * arrays, or only nulls, the result is empty.
   */
  private static X3PFilter[] recompose(X3PFilter[]... filters) {
    int flatCount = 0;
    for (X3PFilter[] composed : filters) {
      if (null != composed) {
        flatCount = flatCount + composed.length;
      }
    }

    X3PFilter[] flattened = new X3PFilter[flatCount];
    int index = 0;

    for (X3PFilter[] composed : filters) {
      if (null != composed) {
        System.arraycopy(composed, 0, flattened, index, composed.length);
        index = index + composed.length;
      }
    }
    return flattened;
  }

}
