/*
 * Collects, from the packages the runtime currently knows, the names that begin with a given
 * prefix, as the source for the class iteration in advance().
 */
package oracle.dbtools.rt.service;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.rt.util.AbstractIterator;
import oracle.dbtools.rt.util.Iterators;
import oracle.dbtools.rt.util.Selector;
import oracle.dbtools.rt.util.Transform;

class Classes extends AbstractIterator<Class<?>>
{
  @Override
  protected Class<?> advance()
  {
    Class<?> c = null;
    while (packages.hasNext())
    {
    }
    
    return c;
  }

  Classes(ClassLoader cl, final String pkg, Selector<Class<?>> condition)
  {
    List<Package> pkgs = Arrays.asList(Package.getPackages());
    // The prefix test is a plain startsWith, so "oracle.dbtools" matches both "oracle.dbtools.rt"
    // and "oracle.dbtoolsx".
    packages = Iterators.select(Iterators.transform(pkgs.iterator(),
        new Transform<Package, String>()
        {
          @Override
          public String apply(Package x)
          {
            return x.getName();
          }
        }),
        new Selector<String>()
        {
          @Override
          public Boolean apply(String x)
          {
            return x.startsWith(pkg);
          }
        });
  }
  
  private final Iterator<String> packages;
}
