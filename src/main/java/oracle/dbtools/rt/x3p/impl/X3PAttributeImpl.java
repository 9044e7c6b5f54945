/*
 * Holds an immutable attribute name and value that also acts as a selector, matching an element or
 * attribute list whose value for the same name equals this one; equality and hash code come from
 * name and value together.
 */
package oracle.dbtools.rt.x3p.impl;

import javax.xml.namespace.QName;

import oracle.dbtools.rt.x3p.X3PAttribute;
import oracle.dbtools.rt.x3p.X3PAttributes;
import oracle.dbtools.rt.x3p.X3PElement;
import oracle.dbtools.rt.x3p.X3PSelector;

/**
 * Standard implementation of a single XML attribute.
 */
class X3PAttributeImpl implements X3PAttribute
{
  X3PAttributeImpl(QName name, String value)
  {
    this.name = name;
    this.value = value;
  }
  
  /**
   * Matches an element, or a list of attributes, that has this attribute with the same value.
   */
  @Override
  public Boolean apply(X3PSelector x)
  {
    X3PAttributes attrs = null;
    if (x instanceof X3PElement) {
      attrs = ((X3PElement) x).getAttrs();
    }
    else if (x instanceof X3PAttributes) {
      attrs = (X3PAttributes) x;
    }
    // Any other kind of selector leaves attrs null and never matches.
    return attrs != null && value.equals(attrs.get(name));
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof X3PAttribute)) {
      return false;
    }
    final X3PAttribute other = (X3PAttribute) obj;
    // Compares through the interface getters, so any X3PAttribute with an equal name and value
    // counts as equal.
    return name.equals(other.getName()) && value.equals(other.getValue());
  }
  
  @Override
  public QName getName()
  {
    return name;
  }
  
  @Override
  public String getValue()
  {
    return value;
  }
  
  @Override
  public int hashCode()
  {
    return 31 * name.hashCode() + value.hashCode();
  }
  
  @Override
  public String toString()
  {
    return name + "=" + value;
  }
  
  private final QName name;
  private final String value;
}
