package oracle.dbtools.rt.query.jdbc;

import java.io.Closeable;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import oracle.dbtools.rt.query.ResultRow;

/**
 * Holds the row to hand out in next, which is null once the result set is exhausted; the row after
 * it is fetched when it is asked for.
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
    // The row after the one handed out is fetched only now, so the query closes once the last
    // row has been used, and its LOB streams can still be read.
    if (fetch) {
      fetch = false;
      next = advance();
    }
    return next != null;
  }

  @Override
  public ResultRow next() {
    hasNext();
    ResultRow result = next;
    fetch = true;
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
  
  
  private boolean fetch = false;
  private ResultRow next = null;
  private final ResultSet rs;
  private final JDBCQuery call;
}
