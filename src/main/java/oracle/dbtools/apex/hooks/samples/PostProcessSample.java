package oracle.dbtools.apex.hooks.samples;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.SQLException;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;
import oracle.dbtools.apex.hooks.IPostProcessor;
import oracle.dbtools.apex.hooks.IProcessor;

public class PostProcessSample implements IPostProcessor {

	/**
	 * Sample rewrite of the response body.
	 */
	@Override
	public STATUS postProcess(ModApexContext ctx, OWAResults results) {
		// A CLOB body is rewritten line by line; readLine strips line ends, so each is put back.
		if (results.isClob()) {
			BufferedReader reader;
			try {
				reader = new BufferedReader(results.getCharacterStream());
				String line = null;
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					sb.append(line.replaceAll("regex", "regular expression")).append('\n');
				}
				// Reached only when reading succeeds; a read failure leaves the body as it was yet
				// MODIFIED is still returned.
				results.setBody(sb.toString());    // TODO do this smarter.
			} catch (IOException e) {
			} catch (SQLException e) {
			}
		} else {
			results.setBody(results.getContent().replaceAll("#REPLACE_ME#", "sdfsdfg"));
		}
		return STATUS.MODIFIED;
	}

}
