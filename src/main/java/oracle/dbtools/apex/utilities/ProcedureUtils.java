/*
 * Runs each named database procedure in turn on the context's connection by wrapping it in an
 * anonymous PL/SQL block and executing it as a callable statement. On failure it marks the request
 * as in error with a timestamp, prints to standard error and rethrows, so later procedures are not
 * run.
 */
package oracle.dbtools.apex.utilities;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import oracle.dbtools.apex.ModApexContext;
import oracle.jdbc.OracleCallableStatement;

public class ProcedureUtils {

    private static final String CALL_PROCEDURE = "declare \n" +
                                                 "begin \n" +
                                                 "  %s;\n" +
                                                 "end;";



    /**
     * A null array returns at once, an empty one runs nothing, and procedures run in array order.
     */
    public static void execute(String[] procedures,ModApexContext ctx) throws SQLException, IOException {
        if (procedures == null) {
            return;
        }
        String sql = null;
        for (String procedureName : procedures) {

            // The name becomes the block's only statement, so pkg.proc yields a body line of
            // pkg.proc; between begin and end.
            sql = String.format(CALL_PROCEDURE, procedureName);

            if (ctx.isDebug()) { 
                ctx.debug("\n ProcedureUtils.execute(): \n" + sql);
            }

            OracleCallableStatement stmt = null;

            try {
                stmt = (OracleCallableStatement)ctx.getConnection().prepareCall(sql);
                stmt.execute();
            } catch (IOException e) {
                String errMsg = "Executing procedure failed for " + procedureName + "\n";
                ctx.getRequest().setError(true, errMsg, new Date());
                System.err.print(errMsg);
                throw e;
            } catch (SQLException e) {
                String errMsg = "Executing procedure failed for " + procedureName + "\n";
                ctx.getRequest().setError(true, errMsg, new Date());
                System.err.print(errMsg);
                throw e;
            }
            finally {
                // Runs on success and failure alike, so each statement is closed before the next
                // is prepared or the error propagates.
                Closeables.close(stmt);
            }

        }

    }


}
