package oracle.dbtools.rt.query;

import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.rt.stmt.Statement;

/**
 * Provides a query interface for selecting rows from an underlying store
 * using a {@link Statement}.
 */
public interface QueryProvider {
  
  /**
   * SELECTs the rows using the specifed query provides offset and count
   * 
   * Parameters for the query are resolved from  <code>params</code>
   * @param s The statement used to select the rows
   * @param params the parameters to use for the query
   * @param offset if >= 0 the TBD row to start selecting from
   * @param count if > 0 the TBD size of the result set
   * 
   * @return A result set of rows
   */
  Iterator<ResultRow> query(Statement s, Map<String,?> params, int offset, int count);
}
