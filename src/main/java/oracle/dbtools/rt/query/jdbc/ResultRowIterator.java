package oracle.dbtools.rt.query.jdbc;

import java.io.Closeable;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import oracle.dbtools.rt.query.ResultRow;

/**
 * Holds one row ahead: next is the row to hand out, and it is null once the result set is
 * exhausted.
 */
class ResultRowIterator implements Iterator<ResultRow>, Closeable {

  ResultRowIterator(JDBCQueryImpl call) throws SQLException {
    this.call = call;

    rs = call.resultSet();
    // Fetching eagerly makes hasNext correct straight away, and an empty result closes the query
    // right here.
    next = advance();
  }
  
  @Override
  public void close() throws IOException {
    call.close();
  }

  @Override
  public boolean hasNext() {
    return next != null;
  }

  @Override
  public ResultRow next() {
    ResultRow result = next;
    // The row after the current one is fetched first, so the query closes as soon as the last row
    // is handed out.
    next = advance();
    return result;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public String toString() {
    return call.toString();
  }
  
  private ResultRow advance() {
    ResultRow next = null;
    
    try {
      if (rs.next()) {
        next = ResultRowTransform.INSTANCE.apply(rs);
      } else {
        next = null;
        // Reaching the end of the rows releases the statement and the connection.
        close();
      }
    } catch (SQLException e) {
      SQLExceptions.wrap(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    return next;
  }
  
  
  private ResultRow next = null;
  private final ResultSet rs;
  private final JDBCQuery call;
}
