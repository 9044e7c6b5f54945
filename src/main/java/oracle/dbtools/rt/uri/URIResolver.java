/*
 * Maps a request path to a URI, returning null when it cannot.
 */
package oracle.dbtools.rt.uri;

import java.net.URI;

public interface URIResolver {

  URI resolve(String path);
  
}
