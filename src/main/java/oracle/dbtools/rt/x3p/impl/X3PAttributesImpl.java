package oracle.dbtools.rt.x3p.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import oracle.dbtools.rt.x3p.X3PAttribute;
import oracle.dbtools.rt.x3p.X3PAttributes;
import oracle.dbtools.rt.x3p.X3PElement;
import oracle.dbtools.rt.x3p.X3PSelector;

/**
 * Standard implementation of a list of XML attributes.
 */
class X3PAttributesImpl implements X3PAttributes
{
  /**
   * Obtain <tt>true</tt> if this collection of attributes matches a given element.
   * To match, the element must have attributes with the identical name and value pairs 
   * to those found in this list.
   * 
   * @param x X3P element.
   * @return <tt>boolean</tt> result.
   */
  @Override
  public Boolean apply(X3PSelector x)
  {
    // Elements are matched by their own attribute list; a selector that is itself an attribute
    // list is matched directly; anything else never matches.
    if (x instanceof X3PElement) {
      return matches(((X3PElement) x).getAttrs());
    }
    if (x instanceof X3PAttributes) {
      return matches((X3PAttributes) x);
    }
    return false;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof X3PAttributes)) {
      return false;
    }
    final X3PAttributes other = (X3PAttributes) obj;
    // Equality is positional: the same names and values in the same order, so one list holding
    // the same attributes in a different order is not equal.
    if (size() != other.size()) {
      return false;
    }
    Iterator<X3PAttribute> others = other.iterator();
    for (X3PAttribute a : attributes) {
      // Each attribute compares its name and its value.
      if (!a.equals(others.next())) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PAttributes#get(int)
   */
  @Override
  public String get(int i)
  {
    return attributes.get(i).getValue();
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PAttributes#get(QName)
   */
  @Override
  public String get(QName name)
  {
    // Looks up by the full QName, so a name in a namespace will not match the same local name with
    // no namespace.
    return byName.get(name);
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PAttributes#get(String)
   */
  @Override
  public String get(String name)
  {
    // The string becomes a QName with no namespace, so only unqualified attributes are found this
    // way.
    return byName.get(new QName(name));
  }
  
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // The hash is built from the attribute list, whose names and values equals compares, so keep
    // the two in step if either changes.
    result = prime * result + ((attributes == null) ? 0 : attributes.hashCode());
    return result;
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see java.lang.Iterable#iterator()
   */
  @Override
  public Iterator<X3PAttribute> iterator()
  {
    return attributes.iterator();
  }
  
  /**
   * {@inheritDoc}
   * 
   * @see X3PAttributes#size()
   */
  @Override
  public int size()
  {
    return attributes.size();
  }
  
  /**
   * Default <tt>String</tt> representation.
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    StringBuilder b = new StringBuilder();
    b.append('[');
    for (X3PAttribute a : this) {
      QName name = a.getName();
      // An attribute with no prefix prints just its local name, for example "id=7" rather than
      // ":id=7".
      if (name.getPrefix().isEmpty()) {
        b.append(name.getLocalPart());
      }
      else {
        b.append(name.getPrefix());
        b.append(':');
        b.append(name.getLocalPart());
      }
      b.append('=');
      b.append(a.getValue());
      // A separator follows every entry, the last one included, for example "[a=1, b=2, ]".
      b.append(", ");
    }
    b.append(']');
    return b.toString();
  }
  
  /**
   * Add an attribute with a name and value.
   * 
   * @param name XML attribute name.
   * @param value XML character data value.
   */
  void add(QName name, String value)
  {
    add(new X3PAttributeImpl(name, value));
  }
  
  /**
   * Add an attribute with a name and value.
   * 
   * @param name XML attribute name.
   * @param value XML character data value.
   */
  void add(String name, String value)
  {
    add(new QName(name), value);
  }
  
  /**
   * Add an attribute.
   * 
   * @param attribute Attribute.
   */
  void add(X3PAttribute attribute)
  {
    // Both structures must be updated together: the list keeps order and duplicates, while the map
    // keeps only the last value added for each name.
    attributes.add(attribute);
    byName.put(attribute.getName(), attribute.getValue());
  }
  
  /**
   * Checks if these attributes match those given.
   * @param others Attributes to be matched.
   * @return <tt>Boolean</tt> result. <tt>true</tt> if these attributes are all found in others.
   */
  private Boolean matches(X3PAttributes others)
  {
    // An empty list matches anything, including a null list of others.
    if ((attributes == null) || (attributes.size() == 0)) {
      return true;
    }
    if (others == null) {
      return false;
    }
    for (X3PAttribute a : attributes) {
      String thiz = a.getValue();
      String other = others.get(a.getName());
      // Every attribute here must appear in others with an identical value; extra attributes in
      // others are allowed, and a missing one gives null and fails.
      if (!thiz.equals(other)) {
        return false;
      }
    }
    return true;
  }
  
  private final List<X3PAttribute> attributes = new ArrayList<>();
  private final Map<QName, String> byName = new HashMap<>();
}
