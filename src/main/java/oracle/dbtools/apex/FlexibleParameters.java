/*
 * Runs a named PL/SQL procedure, passing every request parameter as two parallel string arrays,
 * names then values, inside one anonymous block that commits. The procedure name is checked
 * against a pattern before it is spliced into the SQL text. A signature-mismatch error triggers
 * one reload through Procedure.reloadProcedure, then a second bind and execute on the same
 * statement.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.jdbc.JDBCArrays;
import oracle.dbtools.rt.util.LongestString;
import oracle.dbtools.rt.util.Template;

public class FlexibleParameters {
	public static void execute(ModApexContext ctx) throws SQLException, IOException {
		String rawProc = ctx.getProcedureName();
		// The name is placed into the SQL text rather than bound, so it is checked against
		// PROCEDURE_NAME first.
		if (rawProc == null || !PROCEDURE_NAME.matcher(rawProc).matches()) {
			throw new SQLException("Invalid procedure name: " + rawProc);
		}

		CallableStatement stmt = null;

		try {
			// PREPARE CALL
			ctx.startTimer("Parse");

			String sql = EXEC.encode("rawProc", rawProc);

			stmt =  ctx.getConnection().prepareCall(sql);

			ctx.printElapsedTime("Parse");

			if (ctx.isDebug()){
				ctx.debug("\n-----\n" + sql + "\n");
			}

			// BIND
			bindParameters(ctx, stmt);

			// EXECUTE
			ctx.startTimer("Exec");

			stmt.execute();


			ctx.getRequest().setDBTime(ctx.getElapsedTime("Exec"));
			ctx.printElapsedTime("Exec");

		} catch (SQLException e) {
			// Only the PLS-00306 case is retried, and only once; a failure during the retry
			// propagates, and finally still closes stmt.
			if (e.getMessage().indexOf("PLS-00306")>0) { // Error in Signature
				if (ctx.isDebug()) {
					ctx.debug("#### Error occurred in Signature for procedure:" + rawProc + ". Reloading... \n");
				}

				ctx.startTimer("ReloadBindExec");


				Procedure.reloadProcedure(ctx, rawProc);


				stmt.clearParameters();
				// BIND
				bindParameters(ctx, stmt);

				// EXECUTE
				stmt.execute();

				ctx.getRequest().setDBTime(ctx.getElapsedTime("ReloadBindExec"));
				ctx.printElapsedTime("ReloadBindExec");
			} else {
				throw e;
			}
		} finally {
			Closeables.close(stmt);
		}		
	}

	/**
	 * Each value gets its own entry, so a name with several values repeats. Example: a=1 and
	 * b=[x,y] give names [a,b,b] and values [1,x,y].
	 */
	private static void bindParameters(ModApexContext ctx, CallableStatement stmt) throws SQLException {
		List<String> names = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		LongestString longestName = new LongestString();
		LongestString longestValue = new LongestString();
		Enumeration<String> paramNames = ctx.getParameterNames();
		while (paramNames != null && paramNames.hasMoreElements()) {
			String name = paramNames.nextElement();
			for (String value : ctx.getParameterValues(name)) {
				longestName.string(name);
				longestValue.string(value);
				names.add(name);
				values.add(value);
			}
		}
		JDBCArrays.setStringArray(stmt, 1, longestName.longest(), names);
		JDBCArrays.setStringArray(stmt, 2, longestValue.longest(), values);

	}

	private static final String NAME_PART = "(?:[A-Za-z][A-Za-z0-9_$#]*|\"[^\"\\x00]+\")";

	private static final Pattern PROCEDURE_NAME = Pattern.compile(
		NAME_PART + "(?:\\." + NAME_PART + "){0,2}(?:@" + NAME_PART + "(?:\\." + NAME_PART + ")*)?"
	);

	private final static Template EXEC = new Template(
		"begin\n" +
		"{rawProc}(?,?);commit;\n" +
		"end;\n"
	);

}
