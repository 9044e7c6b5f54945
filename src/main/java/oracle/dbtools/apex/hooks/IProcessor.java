package oracle.dbtools.apex.hooks;

/** Post and pre process OWA calls
 *
 */
public interface IProcessor {
   /**
    * HANDLED ends the registry loop. DECLINED and MODIFIED let the next processor run.
    */
   static public enum STATUS {HANDLED,DECLINED,MODIFIED};
}
