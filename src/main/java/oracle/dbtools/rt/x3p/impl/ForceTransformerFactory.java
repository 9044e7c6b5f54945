package oracle.dbtools.rt.x3p.impl;

import javax.xml.transform.TransformerFactory;

/**
 * Obtains the platform's built-in transformer factory, whatever other factory the class path
 * offers, so that the writer always gets a SAX transformer factory with known output properties.
 */
final class ForceTransformerFactory
{
  private ForceTransformerFactory()
  {
  }
  
  static TransformerFactory newInstance()
  {
    // This skips the system property, the service and the jaxp.properties lookup, so a factory on
    // the class path is never chosen.
    return TransformerFactory.newDefaultInstance();
  }
}
