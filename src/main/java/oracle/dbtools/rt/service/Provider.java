/*
 * Wraps one service implementation with its properties and activation state. On first activation
 * it injects the @Reference fields through setters, then calls an optional
 * activate(ServiceProperties). match filters by properties and activates before it returns the
 * implementation. deactivate calls an optional deactivate method.
 */
package oracle.dbtools.rt.service;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import oracle.dbtools.rt.service.model.Reference;

class Provider
{
  void activate()
  {
    // The lock makes concurrent matches activate the implementation only once. The flag is set
    // only after activate succeeds, so a failure leaves it false and the next call injects and
    // activates again.
    synchronized(this)
    {
      if (!activated)
      {
        Field[] dependencies = __Reflections.getFieldsAnnotatedWith(impl.getClass(),
            Reference.class);
  
        inject(impl, dependencies);
  
        try
        {
          Method activate = __Reflections.getMethod(impl.getClass(), ACTIVATE, ServiceProperties.class);
          __Reflections.invoke(activate, impl, properties);
          activated = true;
        }
        catch (NoSuchMethodException e)
        {
          // An implementation without an activate method counts as activated.
          activated = true;
        }
        catch (IllegalArgumentException e)
        {
          throw new ServiceLocatorException("", e);
        }
        catch (IllegalAccessException e)
        {
          throw new ServiceLocatorException("", e);
        }
        catch (InvocationTargetException e)
        {
          // The cause is unwrapped so the exception reports the implementation's own failure.
          throw new ServiceLocatorException("Exception occurred in activate() method", e.getCause());
        }
      }
    } 
  }
  
  void activateIfImmediate()
  {
    if (immediate) activate();
  }

  void deactivate()
  {
    if (activated)
    {
      try
      {
        Method deactivate = __Reflections.getMethod(impl.getClass(), DEACTIVATE, ServiceProperties.class);
        __Reflections.invoke(deactivate, impl, properties);
        activated = false;
      }
      catch (NoSuchMethodException e)
      {
        activated = false;
      }
      catch (IllegalArgumentException e)
      {
        throw new ServiceLocatorException("", e);
      }
      catch (IllegalAccessException e)
      {
        throw new ServiceLocatorException("", e);
      }
      catch (InvocationTargetException e)
      {
        throw new ServiceLocatorException("Exception occurred in activate() method", e.getCause());
      }
    }
  }
  
  void deactivate(Object impl)
  {
    // The implementation is compared by identity, so only this exact instance triggers
    // deactivation.
    if (this.impl == impl)
      deactivate();
  }

  /*
   * Match if every requested property is present in this service with an
   * identical value
   */
  <T> T match(Class<T> service, Map<String, String> properties)
  {
    for (String key : properties.keySet())
    {
      String actual = this.properties.get(key);
      if (actual != null)
      {
        String value = properties.get(key);
        if (!actual.equals(value))
          return null;
      }
      else
      {
        return null;
      }
    }
    
    activate();
    
    return service.cast(impl);
  }

  Provider(Object impl, boolean immediate, ServiceProperties properties)
  {
    this.impl = impl;
    this.immediate = immediate;
    this.properties = properties;
  }

  @Override
  public String toString()
  {
    StringBuilder b = new StringBuilder();
    b.append('{');
    // The output has the form "{class name, immediate flag, properties}".
    b.append(impl.getClass().getName());
    b.append(", ");
    b.append(immediate);
    b.append(", ");
    b.append(properties);
    b.append('}');
    
    return b.toString();
  }

  private String camelCase(String identifier)
  {
    // Only the first character is uppercased, so "resourceTemplates" becomes "ResourceTemplates"
    // and the setter is named setResourceTemplates.
    return Character.toUpperCase(identifier
        .charAt(0))
        + identifier.substring(1);
  }

  private void inject(Object impl, Field[] dependencies)
  {
    for (Field dependency : dependencies)
    {
      Reference ref = dependency.getAnnotation(Reference.class);
      String name = ref.value();
      if (name.isEmpty())
      {
        name = dependency.getName();
      }
      // An empty cardinality or "1..1" injects a single provider. Any other value calls the setter
      // once for each matching provider.
      boolean oneToOne = ref.cardinality().isEmpty() || "1..1".equals(ref.cardinality());
      
      Class<?> type = __Reflections.forName(ref.type());
      // A reference whose type resolves to Void falls back to the field's declared type.
      if (Void.class.equals(type))
      {
        type = dependency.getType();
      }
      
      try
      {
        // The setter must take exactly that type, or NoSuchMethodException is turned into a "Could
        // not find setter" error.
        Method setter = __Reflections.getMethod(impl.getClass(), "set" + camelCase(name), type);
        
        if (oneToOne)
        {
          Object provider = ServiceLocator.acquire(type,
              ServiceLocator.properties(ref.properties()));
          __Reflections.invoke(setter, impl, provider);
        }
        else
        {
          Iterable<?> providers = ServiceLocator.acquireAll(type,
              ServiceLocator.properties(ref.properties()));
          for (Object provider : providers)
          {
            __Reflections.invoke(setter, impl, provider);
          }
        }
      }
      catch (NoSuchMethodException e)
      {
        throw new ServiceLocatorException("Could not find setter for: " + name, e);
      }
      catch (IllegalArgumentException e)
      {
        throw new ServiceLocatorException("Failed to inject: " + name, e);
      }
      catch (IllegalAccessException e)
      {
        throw new ServiceLocatorException("Failed to inject: " + name, e);
      }
      catch (InvocationTargetException e)
      {
        throw new ServiceLocatorException("Error during invocation of setter for " + name, e.getCause());
      }
    }
  }

  private final Object impl;
  private boolean activated;
  private final ServiceProperties properties;
  
  private static final String ACTIVATE = "activate";
  private static final String DEACTIVATE = "deactivate";
  
  private final boolean immediate;
}
