// Stand-in for the database's JDBC driver (public name of oracle.jdbc.driver.OracleDriver).
package oracle.jdbc;

public class OracleDriver extends oracle.jdbc.driver.OracleDriver {
}
