/*
 * Resolves paths against the location this class was loaded from, using a directory resolver or a
 * zip resolver chosen at activation; resolve depends on activate having run.
 */
package oracle.dbtools.rt.uri;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import oracle.dbtools.rt.service.ServiceProperties;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.util.Files;

@Service
public class WarURIResolver implements URIResolver {

  public URI resolve(String path) {
    return resolver.resolve(path);
  }

  protected void activate(ServiceProperties properties) {
    File f = findRoot();
    if (f.isDirectory()) {
      resolver = new FileResolver(f);
    } else {
      resolver = new ZipFileResolver(f);
    }
  }

  protected File findRoot() {
    // If the location lies inside WEB-INF/lib, the part of the path before it becomes the root.
    File f = file(war());
    String absPath = f.getAbsolutePath();
    int exploded = Files.indexOfPath(f, "WEB-INF/lib");
    if (exploded != -1) {
      f = new File(absPath.substring(0, exploded));
    }
    // Tests the original path, e.g. /app/target/classes becomes /app/src/main/webapp.
    if (absPath.endsWith("target/classes")) {
      f = new File(f.getParentFile().getParentFile(), "src/main/webapp");
    }
    return f;
  }

  private static File file(URL url) {
    File f;
    try {
      f = new File(url.toURI());
    } catch (URISyntaxException e) {
      // A URL that is not a valid URI, e.g. one with unescaped spaces, falls back to its raw path.
      f = new File(url.getPath());
    }
    return f;
  }

  private static URL war() {
    return WarURIResolver.class.getProtectionDomain().getCodeSource().getLocation();
  }

  private URIResolver resolver;
}
