/*
 * Runs the procedures named in the context's post-process list once a response exists, and reports
 * MODIFIED only when they ran without a SQL or I/O failure.
 */
package oracle.dbtools.apex.hooks.postProcess;

import java.io.IOException;
import java.sql.SQLException;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;
import oracle.dbtools.apex.hooks.IPostProcessor;
import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.apex.utilities.ProcedureUtils;

public class ProcedurePostProcessor implements IPostProcessor {

	/** Execute the configured post-process procedures
	 * @param ctx the {@link ModApexContext}
	 * @return MODIFIED if procedures exist and executed
	 */
	@Override
	public STATUS postProcess(ModApexContext ctx, OWAResults results) {
		STATUS status = STATUS.DECLINED;
		String[] procedureNames = ctx.getPostProcessProcedures();
		// A null or empty list leaves the status DECLINED and runs nothing.
		if (procedureNames != null && procedureNames.length > 0) {
			try {
				ProcedureUtils.execute(procedureNames, ctx);
				// Set only after execute returns, so a failure goes to the context's error handler
				// with DECLINED kept.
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
