package oracle.dbtools.rt.query;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.resource.generator.SQLResource;

/**
 * A generator to select data from a database using SQL
 */
public abstract class QueryGeneratorBase extends UsesQuery implements ResourceGenerator {

  @Override
  public Entity generate(ResourceRequest request) throws IOException {
    
    // The request is resolved into a SQL statement plus its inbound values, and those values
    // become the statement's named parameters.
    SQLResource sqlRequest = SQLResource.query(request);
    
    Map<String,?> params = sqlRequest.inboundValues();
                        
    // Offset and count of -1 ask for no offset and no size limit: the contract applies offset only
    // when >= 0 and count only when > 0.
    Iterator<ResultRow> rows = query.query(sqlRequest.statement(), params, -1, -1);
    
    return toRepresentation(rows);
  }
  
  /**
   * Subclasses implement this method to transform the selected rows into an entity
   * @param rows
   * @return
   * @throws IOException 
   */
  protected abstract Entity toRepresentation(Iterator<ResultRow> rows) throws IOException;
  
}
