package oracle.dbtools.rt.x3p;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The names of the elements from the root to an element. As a selector it matches an equal path or
 * an element at an equal path; names compare by namespace and local name.
 */
public final class X3PPath implements X3PSelector {

  public X3PPath(Collection<QName> segments) {
    // Copies the collection, so later changes to the caller's collection or list do not alter this
    // path.
    this.segments = new ArrayList<QName>(segments);
  }

  @Override
  public Boolean apply(X3PSelector x) {
    // An element is compared by its path alone, and its attributes are ignored.
    if (x instanceof X3PElement) {
      return equals(((X3PElement) x).getPath());
    }
    return equals(x);
  }

  /**
   * @param localName the child's local name, taken in the namespace and prefix of the last segment
   * @return the path of the child
   */
  public X3PPath child(String localName) {
    // The path must not be empty, since lastSegment returns null for an empty path. For example,
    // child("b") of /p:a gives /p:a/p:b, with b in a's namespace.
    final QName last = lastSegment();
    return path(this, new QName(last.getNamespaceURI(), localName, last.getPrefix()));
  }

  @Override
  public boolean equals(Object obj) {
    // QName equality ignores the prefix, so /p:a and /q:a in the same namespace are equal.
    return obj instanceof X3PPath && segments.equals(((X3PPath) obj).segments);
  }

  @Override
  public int hashCode() {
    return segments.hashCode();
  }

  /**
   * @return the last name, or null for an empty path
   */
  public QName lastSegment() {
    return segments.isEmpty() ? null : segments.get(segments.size() - 1);
  }

  /**
   * @return the path without its last name, or null at the root
   */
  public X3PPath parent() {
    // One-segment and empty paths have no parent. For example, the parent of /a/b is /a.
    return segments.size() < 2 ? null : new X3PPath(segments.subList(0, segments.size() - 1));
  }

  /**
   * Renders as "/a/p:b", with each name's prefix where it has one.
   */
  @Override
  public String toString() {
    final StringBuilder b = new StringBuilder();
    for (QName name : segments) {
      b.append('/');
      // A QName's prefix is never null and defaults to "", so names without a prefix render bare.
      if (!name.getPrefix().isEmpty()) {
        b.append(name.getPrefix()).append(':');
      }
      b.append(name.getLocalPart());
    }
    return b.toString();
  }

  public static X3PPath path(QName... names) {
    return new X3PPath(Arrays.asList(names));
  }

  public static X3PPath path(X3PPath parent, QName... names) {
    // Builds a new list, so the parent path stays unchanged.
    final List<QName> segments = new ArrayList<QName>(parent.segments);
    segments.addAll(Arrays.asList(names));
    return new X3PPath(segments);
  }

  public static QName qName(String namespaceURI, String localName) {
    return new QName(namespaceURI, localName);
  }

  private final List<QName> segments;

}
