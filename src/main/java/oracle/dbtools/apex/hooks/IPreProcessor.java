package oracle.dbtools.apex.hooks;

import oracle.dbtools.apex.ModApexContext;

/**
 * Runs before the OWA call. Returning HANDLED skips the remaining pre processors.
 */
public interface IPreProcessor extends IProcessor{
   /** pre process OWA Data
    * @param ctx
    * @return
    */
   public STATUS preProcess(ModApexContext ctx);
}
