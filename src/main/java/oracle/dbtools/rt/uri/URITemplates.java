package oracle.dbtools.rt.uri;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import oracle.dbtools.rt.util.Iterables;
import oracle.dbtools.rt.util.Selector;

/**
 * Utility methods for URI templates.
 *
 */
public abstract class URITemplates {

  private URITemplates() {
  }

  /**
   * Return a prioritized, sorted set of candidates matching the given subpath.
   * 
   * @param candidates candidates
   * @param path subpath
   * 
   * @return a prioritized, sorted set of candidates matching the given subpath.
   */
  public static <T extends HasURITemplate> Set<T> choose(Iterable<T> candidates, final String path) {
    // The TreeSet orders by HasURITemplate.COMPARATOR and keeps only one of any candidates it
    // ranks equal. The set is empty when nothing matches the path.
    SortedSet<T> ordered = new TreeSet<T>(HasURITemplate.COMPARATOR);
    for (T candidate: Iterables.select(candidates, new Selector<T>() {
      public Boolean apply(T x) {
        return x.uriTemplate().matches(path);
      }
    })) {
      ordered.add(candidate);
    }
    return ordered;
  }
}
