/*
 * Declares one element attribute: its qualified name and string value, usable as a selector.
 */
package oracle.dbtools.rt.x3p;

import javax.xml.namespace.QName;

public interface X3PAttribute extends X3PSelector {

  QName getName();

  String getValue();

}
