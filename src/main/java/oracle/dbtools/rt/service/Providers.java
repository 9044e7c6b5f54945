/*
 * Keeps registered providers in the order they were added. match asks each provider and collects
 * every implementation that fits, and each match activates that provider. teardown deactivates all
 * providers and forgets them.
 */
package oracle.dbtools.rt.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Providers
{
  public void activateImmediates()
  {
    for (Provider p : providers)
    {
      p.activateIfImmediate();
    }
  }
  
  public void add(Provider provider)
  {
    providers.add(provider);
  }

  public <T> Iterable<T> match(Class<T> service, Map<String, String> properties)
  {
    List<T> matches = new ArrayList<T>();
    for (Provider p : providers)
    {
      // Matching has a side effect: each provider that matches is activated before it is returned.
      T impl = p.match(service, properties);
      if (impl != null)
        matches.add(impl);
    }
    
    return matches;
  }

  public void teardown()
  {
    for (Provider p : providers)
    {
      p.deactivate();
    }
    
    // After clearing, match finds nothing until providers are added again.
    providers.clear();
  }
  
  @Override
  public String toString()
  {
    return providers.toString() + "\n";
  }

  private final ArrayList<Provider> providers = new ArrayList<Provider>();
}
