/*
 * Turns the ResultSet's current row into a ResultSetRow. One stateless shared INSTANCE serves
 * every caller, since the constructor is private.
 */
package oracle.dbtools.rt.query.jdbc;

import java.sql.ResultSet;

import oracle.dbtools.rt.query.ResultRow;
import oracle.dbtools.rt.util.Transform;

class ResultRowTransform implements Transform<ResultSet, ResultRow>{

  private ResultRowTransform() { }
  
  @Override
  public ResultRow apply(ResultSet rs) {
    return new ResultSetRow(rs);
  }
  
  static final Transform<ResultSet, ResultRow> INSTANCE = new ResultRowTransform();
}
