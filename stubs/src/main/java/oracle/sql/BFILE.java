// Stand-in for the driver's BFILE (a file LOB); the stand-in database stores no such LOBs.
package oracle.sql;

import java.sql.SQLException;

public class BFILE {
	public void close() throws SQLException {
	}
}
