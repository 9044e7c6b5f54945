package oracle.dbtools.rt.query;

/**
 * A row returned from a SELECT query
 */
public interface ResultRow {
  
  /**
   * Obtains the row column at the position given by index
   * @param index
   * @return 
   */
  Object get(int index);

  /**
   * Obtains the row column at the position given by index, a  transformed to an instange
   * of <code>type</code>
   * @param <T>
   * @param index
   * @param type
   * @return 
   */
  <T> T get(int index, Class<T> type);
  /**
   * Obtains the name of  row column at the position given by index
   * @param index
   * @return 
   */

  String name(int index);
  /**
   * Returns the number of columns in this row
   * @return the number of columns in this row
   */
  int size();
  
}
