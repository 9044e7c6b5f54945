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
      // A count above 0 stops the rows after offset + count, so the query ends and closes there.
      if (count > 0) {
        ((BaseCall) call).preparedStatement.setMaxRows(offset + count);
      }
      
      results = call.execute();
      // The rows before offset are passed over.
      for (int i = 0; i < offset && results.hasNext(); i++) {
        results.next();
      }
    } catch (SQLException e) {
      // Releases whatever was opened before the failure; either may still be null.
      Closeables.close(call);
      Closeables.close(results);
      
      // wrap always throws, so the return below is reached only on success.
      SQLExceptions.wrap(e);
    } catch (RuntimeException e) {
      // Fetching a row fails unchecked, as from the iterator's constructor.
      Closeables.close(call);
      throw e;
    }
    
    return results;
  }
  
  protected void setJdbc(JDBCCallProvider provider) {
    jdbc = provider;
  }
}
