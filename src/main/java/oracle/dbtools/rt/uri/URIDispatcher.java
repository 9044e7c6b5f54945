/*
 * Serves requests whose path some registered resolver maps to a URI. canDispatch and dispatch each
 * resolve the path afresh; dispatch reads the connection's metadata once and returns a resource
 * whose entity tag and response are built from those captured values.
 */
package oracle.dbtools.rt.uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.service.ServiceProperties;
import oracle.dbtools.rt.service.model.Reference;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.util.Base64;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.RequestDispatcher;
import oracle.dbtools.rt.web.RequestEntity;

@Service
public class URIDispatcher implements RequestDispatcher {

  public int canDispatch(RequestEntity request) {
    String path = request.path();
    URI uri = resolvers.resolve(path);
    if (uri != null) {
      // A fixed positive score claims the request; -1 declines it when no resolver finds the path.
      return 20;
    } else {
      return -1;
    }
  }

  public HttpResource dispatch(final RequestEntity request) throws IOException {
    InputStream body = null;
    HttpResource httpResource = null;
    try {
      String path = request.path();
      URI uri = resolvers.resolve(path);
      if (uri != null) {
        final URL url = uri.toURL();
        final URLConnection conn = url.openConnection();
        // URLConnection reports 0 when the modification time is unknown, so the time this service
        // was activated is used instead.
        final long lastModified = conn.getLastModified() == 0L ? activated : conn.getLastModified();
        final String contentType = conn.getContentType();
        final long contentLength = conn.getContentLength();
        // Reading the headers may have opened the connection's stream; it is closed below.
        body = conn.getInputStream();
        httpResource = new HttpResource() {
          public String etag() throws IOException {
            // The tag changes when either the time or the length changes, e.g. 1000 and 42 encode
            // "1000:42".
            return Base64.byteArrayToBase64((lastModified + ":" + contentLength).getBytes("UTF-8"));
          }

          public Entity response() throws IOException {
            EntityHeadersBuilder b = Entities.headers();
            if (contentType != null) {
              b.header(HttpHeader.CONTENT_TYPE, contentType);
            }
            // getContentLength gives -1 when the length is unknown; only a positive length is
            // sent, so an empty body carries no Content-Length either.
            if (contentLength > 0L) {
              b.header(HttpHeader.CONTENT_LENGTH, Long.toString(contentLength));
            }
            // A stream of its own is opened only when the response is requested.
            return Entities.entity(url.openStream(), b.build());
          }
        };
      }
    } finally {
      Closeables.close(body);
    }

    // Null when the path does not resolve.
    return httpResource;
  }

  /**
   * Records the fallback modification time for resources whose source reports none.
   */
  protected void activate(ServiceProperties props) {
    activated = System.currentTimeMillis();
  }

  protected void setResolvers(URIResolvers resolvers) {
    this.resolvers = resolvers;
  }

  private long activated = 0L;
  @Reference private URIResolvers resolvers;
}
