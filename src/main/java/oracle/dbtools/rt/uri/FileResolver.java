/*
 * Resolves paths against a directory on disk, accepting only paths whose canonical form stays
 * inside that directory.
 */
package oracle.dbtools.rt.uri;

import java.io.File;
import java.io.IOException;
import java.net.URI;

class FileResolver extends BaseResolver {

  FileResolver(File root) {
    // If root ends with WEB-INF/classes; we toss that off
    if (root.getName().equals("classes") && root.getParentFile().getName().equals("WEB-INF")) {
      this.root = root.getParentFile().getParentFile();
    } else {
      this.root = root;
    }
  }

  protected boolean exists(String path) {
    File f = file(path);
    return f != null && f.exists();
  }

  protected boolean isDirectory(String path) {
    File f = file(path);
    return f != null && f.isDirectory();
  }


  protected URI uri(String path) {
    File f = file(path);
    return f == null ? null : f.toURI();
  }

  /**
   * Canonical paths fold ".." and links, so "../x" lands outside root and yields null, which
   * exists and isDirectory then report as false.
   */
  private File file(String path) {
    File f = new File(root, path);
    try {
      String base = root.getCanonicalPath();
      String target = f.getCanonicalPath();
      // The trailing separator stops a sibling such as /srv/rootX from passing as inside
      // /srv/root.
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      if (target.equals(base) || target.startsWith(prefix)) {
        return f;
      }
    } catch (IOException e) {
      // unresolvable paths are treated as absent
    }
    return null;
  }

  private final File root;
}
