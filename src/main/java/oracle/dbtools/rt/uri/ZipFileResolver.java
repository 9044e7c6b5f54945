/*
 * Resolves paths against entries of an archive opened read-only at construction, building jar URIs
 * that point into it.
 */
package oracle.dbtools.rt.uri;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.dbtools.rt.web.WebException;

class ZipFileResolver extends BaseResolver {

  public ZipFileResolver(File f) {
    try {
      zip = new ZipFile(f, ZipFile.OPEN_READ);
    } catch (IOException e) {
      throw WebException.internalError(e);
    }
  }

  protected boolean exists(String path) {
    return zip.getEntry(path) != null;
  }

  protected boolean isDirectory(String path) {
    // Zip directory entries are named with a trailing slash, so the path is probed with one added.
    String maybeFolder = path + "/";
    ZipEntry entry = zip.getEntry(maybeFolder);
    if (entry != null) {
      return entry.isDirectory();
    }
    return false;
  }

  protected URI uri(String path) {
    try {
      // E.g. archive /w/app.war and path /a.css give jar:file:/w/app.war!/a.css.
      return new URI("jar", "file:" + zip.getName() + "!" + path, null);
    } catch (URISyntaxException e) {
      throw WebException.internalError(e);
    }
  }

  private final ZipFile zip;
}
