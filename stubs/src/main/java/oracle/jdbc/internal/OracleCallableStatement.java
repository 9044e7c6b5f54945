// Stand-in for the driver's internal callable statement type.
package oracle.jdbc.internal;

public interface OracleCallableStatement extends oracle.jdbc.OracleCallableStatement {
}
