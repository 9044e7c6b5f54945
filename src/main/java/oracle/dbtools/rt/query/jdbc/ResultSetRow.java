/*
 * Copies one ResultSet row into two parallel lists, one of values and one of lower-cased column
 * names, so the row keeps its values after the cursor moves on. Access is 1-based, as in JDBC.
 */
package oracle.dbtools.rt.query.jdbc;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.rt.query.ResultRow;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * ResultRow that wraps a row from a {@link java.sql.ResultSet}
 */
class ResultSetRow implements ResultRow {
  
  ResultSetRow(ResultSet rs) {
    try {
      int size = rs.getMetaData().getColumnCount();
      for (int i = 0; i < size; i++) {
        // JDBC column i+1 is stored at list position i, and get and name subtract one to undo
        // this.
        columns.add(massageValue(rs, i + 1));
        names.add(rs.getMetaData().getColumnName(i+1).toLowerCase());
      }
    } catch (SQLException e) {
      SQLExceptions.wrap(e);
    }
  }
  
  @Override
  public Object get(int index) {
    return columns.get(index - 1);
  }
  
  private Object massageValue(ResultSet rs, int column) throws SQLException {
    
    // LOBs become streams and Oracle timestamp types become java.sql.Timestamp. Other values,
    // including null, pass through unchanged.
    Object value = rs.getObject(column);
    
    try {
      if (Blob.class.isInstance(value)) {
        value = ((Blob)value).getBinaryStream();
      } else if (Clob.class.isInstance(value)) {
        value = ((Clob)value).getCharacterStream();
      } else if (TIMESTAMP.class.isInstance(value) || 
                 TIMESTAMPTZ.class.isInstance(value) ||
                 TIMESTAMPLTZ.class.isInstance(value)) {
        value = rs.getTimestamp(column);
      }      
    } catch (SQLException e) {
      SQLExceptions.wrap(e);
    }
    
    return value;
  }

  @Override
  public <T> T get(int index, Class<T> type) {
    Object value = get(index);
    
    // Only a BigDecimal asked for as Integer or Long is converted, so 42.9 gives 42 through
    // truncation. Any other mismatch makes type.cast throw ClassCastException.
    if (BigDecimal.class.isInstance(value) && Integer.class.equals(type)) {
      value = ((BigDecimal)value).intValue();
    } else if (BigDecimal.class.isInstance(value) && Long.class.equals(type)) {
      value = ((BigDecimal)value).longValue();
    }
    
    return type.cast(value);
  }
  
  @Override
  public String name(int index) {
    return names.get(index-1);
  }
  
  @Override
  public int size() {
    return columns.size();
  }
  
  private final List<Object> columns = new ArrayList<>();
  private final List<String> names = new ArrayList<>();
}
