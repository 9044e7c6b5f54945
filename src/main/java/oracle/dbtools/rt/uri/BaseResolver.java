/*
 * Resolves a path to a URI through three subclass hooks, redirecting directories that lack a
 * trailing slash and files that have one, and serving a directory through its index.html; unknown
 * paths give null.
 */
package oracle.dbtools.rt.uri;

import java.net.URI;

import oracle.dbtools.rt.web.WebException;

public abstract class BaseResolver implements URIResolver{
 
  public URI resolve(String path) {
    URI uri = null;
    if (exists(path)) {
      if (isDirectory(path)) {
        if (!path.isEmpty() && !path.endsWith("/")) {
          throw WebException.permanentRedirect(path + "/");
        }
        // Recursive lookup, e.g. "docs/" tries "docs/index.html"; the result stays null if no
        // index exists.
        URI index = resolve(path + "index.html");
        if (index != null) {
          uri = index;
        }
      } else {
        if (path.endsWith("/")) {
          throw WebException.permanentRedirect(path.substring(0, path.length() - 1));
        }
        uri = uri(path);
      }
    }
    return uri;
  }
  
  protected abstract boolean exists(String path);
  protected abstract boolean isDirectory(String path);
  protected abstract URI uri(String path);
}
