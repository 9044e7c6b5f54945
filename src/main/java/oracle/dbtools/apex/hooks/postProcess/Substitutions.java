package oracle.dbtools.apex.hooks.postProcess;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;
import oracle.dbtools.apex.hooks.IPostProcessor;
import oracle.dbtools.apex.hooks.IProcessor;

/**
 * Sample processor that reports MODIFIED without changing the response.
 */
public class Substitutions implements IPostProcessor {
	/**
	 * Sample substitution on the response content.
	 */
	@Override
	public STATUS postProcess(ModApexContext ctx, OWAResults results) {
		/** You could do something similar with a less contrived example,
		 * Probably something that satisfied a missing APEX API or possibly things like PITA logins
		 */
		results.getContent().replaceAll("#REPLACE_ME#", "sdfsdfg");
		// String.replaceAll returns a new string which is dropped here, so the content is
		// unchanged.
		return STATUS.MODIFIED;
	}

}
