package oracle.dbtools.apex.hooks;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;

/**
 * Runs on OWA results. Returning HANDLED skips the remaining post processors.
 */
public interface IPostProcessor extends IProcessor{
   /** post process OWA data
    * @param ctx
    * @param results
    * @return
    */
   public STATUS postProcess(ModApexContext ctx,OWAResults results);
}
