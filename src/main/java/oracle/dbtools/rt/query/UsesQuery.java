package oracle.dbtools.rt.query;

import oracle.dbtools.rt.service.model.Reference;

/**
 * Base class for service that require a {@link QueryProvider} 
 * injected externally as a Java Bean property.
 */
public abstract class UsesQuery {
  
  /**
   * Injected from outside through setQuery; this stays null until that injection happens.
   */
  @Reference
  protected QueryProvider query;
  
  protected void setQuery(QueryProvider q) {
    query = q;
  }
  
}
