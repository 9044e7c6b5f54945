package oracle.dbtools.rt.x3p;

import oracle.dbtools.rt.util.Selector;

/**
 * A part of an XML document (path, element, attributes) that is also a condition on other parts.
 */
public interface X3PSelector extends Selector<X3PSelector> {
}
