/*
 * Declares an element's attributes, read by position, qualified name or plain name, iterable and
 * selectable.
 */
package oracle.dbtools.rt.x3p;

import javax.xml.namespace.QName;

public interface X3PAttributes extends Iterable<X3PAttribute>, X3PSelector {

  String get(int index);

  String get(QName name);

  String get(String name);

  int size();

}
