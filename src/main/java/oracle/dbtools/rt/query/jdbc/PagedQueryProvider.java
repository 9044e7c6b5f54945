package oracle.dbtools.rt.query.jdbc;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.query.QueryProvider;
import oracle.dbtools.rt.query.ResultRow;
import oracle.dbtools.rt.service.model.Reference;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.stmt.Statement;

/**
 * QueryProvider that executes queries through a {@link JDBCCallProvider}
 */
@Service
public class PagedQueryProvider implements QueryProvider {
  
  @Reference
  private JDBCCallProvider jdbc;

  /**
   * The returned iterator owns the query's connection and statement and releases them when the
   * last row has been read.
   */
  @Override
  public Iterator<ResultRow> query(Statement query, Map<String, ?> parameters, int offset, int count) {
    
    Iterator<ResultRow> results = null;
    
    // Negative offsets, such as the -1 from QueryGeneratorBase, become 0.
    if (offset < 0) {
      offset = 0;
    }
    
    JDBCQuery call = null;
    
    try {
      call = jdbc.query(query);
      call.bind(parameters);
      
      results = call.execute();
    } catch (SQLException e) {
      // Releases whatever was opened before the failure; either may still be null.
      Closeables.close(call);
      Closeables.close(results);
      
      // wrap always throws, so the return below is reached only on success.
      SQLExceptions.wrap(e);
    }
    
    return results;
  }
  
  protected void setJdbc(JDBCCallProvider provider) {
    jdbc = provider;
  }
}
