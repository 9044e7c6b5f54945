package oracle.dbtools.rt.uri;

import java.util.Comparator;

/**
 * Something addressed through a URI template.
 */
public interface HasURITemplate {

  URITemplate uriTemplate();

  /**
   * Orders by the natural order of the URI templates, preferred template first.
   */
  Comparator<HasURITemplate> COMPARATOR = new Comparator<HasURITemplate>() {
    @Override
    public int compare(HasURITemplate a, HasURITemplate b) {
      // The order is exactly URITemplate's natural order; a null template throws.
      return a.uriTemplate().compareTo(b.uriTemplate());
    }
  };
}
