/*
 * Runs the procedures named in the context's pre-process list, working like the post-process
 * procedure hook but reading its own list of names.
 */
package oracle.dbtools.apex.hooks.preProcessor;

import java.io.IOException;
import java.sql.SQLException;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.hooks.IPreProcessor;
import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.apex.utilities.ProcedureUtils;

public class ProcedurePreProcessor implements IPreProcessor {
    /** Execute the configured pre-process procedures
     *
     * @param ctx the {@link ModApexContext}
     * @return MODIFIED if procedures exist and executed
     */
    @Override
    public STATUS preProcess(ModApexContext ctx) {
        STATUS status = STATUS.DECLINED;
        String[] procedureNames = ctx.getPreProcessProcedures();
        // A null or zero-length list leaves the status DECLINED and runs nothing.
        if (procedureNames != null && procedureNames.length != 0) {
            try {
                ProcedureUtils.execute(procedureNames, ctx);
                // Set only after execute returns, so a SQL or I/O failure is passed to the
                // context's error handler and DECLINED is returned.
                status = STATUS.MODIFIED;
            } catch (SQLException e) {
                ctx.handleError(e);
            } catch (IOException e) {
                ctx.handleError(e);
            }
        }
        return status;
    }
}
