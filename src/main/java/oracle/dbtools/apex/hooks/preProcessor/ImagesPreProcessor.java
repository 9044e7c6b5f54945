package oracle.dbtools.apex.hooks.preProcessor;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.hooks.IPreProcessor;
import oracle.dbtools.apex.hooks.IProcessor;

/**
 * Just a sample of a pre-processor
 *
 */
public class ImagesPreProcessor implements IPreProcessor {


	/**
     * Just leaves it for the next in line to process
     * 
	 * @param ctx the {@link ModApexContext}
     * @return
     *  DECLINED
     */
    @Override
	public STATUS preProcess(ModApexContext ctx) {
		// Always DECLINED, so the request always passes on to the next pre-processor.
		return STATUS.DECLINED;
	}

}
