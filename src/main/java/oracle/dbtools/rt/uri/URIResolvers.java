/*
 * Tries resolvers in order until one returns a URI: those registered through registerResolver
 * first, then each URIResolver the service locator supplies.
 */
package oracle.dbtools.rt.uri;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.rt.service.ServiceLocator;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.util.Iterables;

@Service(provides=URIResolvers.class)
public class URIResolvers {

  public void registerResolver(URIResolver resolver) {
    if (resolver != null) {
      resolvers.add(resolver);
    }
  }

  public URI resolve(String path) {
    URI uri = null;
    // The combined list is rebuilt on every call, so the locator is consulted each time rather
    // than once.
    List<URIResolver> resolvers = new ArrayList<URIResolver>();
    resolvers.addAll(this.resolvers);
    Iterables.add(resolvers, ServiceLocator.acquireAll(URIResolver.class));
    for (URIResolver resolver : resolvers) {
      uri = resolver.resolve(path);
      if (uri != null) {
        break;
      }
    }
    return uri;
  }


  private final List<URIResolver> resolvers = new ArrayList<URIResolver>();

}
