package oracle.dbtools.rt.resource.templates;

import com.sleepycat.persist.model.Persistent;

import oracle.dbtools.rt.stmt.ParameterAccess;
import oracle.dbtools.rt.web.WebException;

/**
 * A parameter of a resource handler, bound either to a header or to the URI.
 */
@Persistent
public class ResourceParameter
{
  public static enum Kind
  {
    /** The resource parameter is bound to a header value. */
    HEADER,

    /** The resource parameter is bound to the URI. */
    URI
  }

  private ParameterAccess access;
  private String aliasing;
  private Kind kind;
  private String name;
  private String primitiveType;

  public ResourceParameter(Kind type, String name, String aliasing, Class<?> classOf, ParameterAccess access)
  {
    super();
    this.kind = type;
    this.name = name;
    this.aliasing = aliasing;
    // The class is stored by name and resolved again on read, so the persisted form holds only a
    // string.
    this.primitiveType = classOf.getName();
    this.access = access;
  }

  /**
   * Needed by the persistence layer to rebuild the object; fields are filled from storage.
   */
  @SuppressWarnings("unused")
  private ResourceParameter()
  {
    super();
  }

  public ParameterAccess access()
  {
    return access;
  }

  public String aliasing()
  {
    // With no alias the parameter is looked up under its own name.
    return aliasing == null ? name : aliasing;
  }

  public Kind kind()
  {
    return kind;
  }

  public String name()
  {
    return name;
  }

  public Class<?> primitiveType()
  {
    try
    {
      // Throws an internal error if the stored class name can no longer be loaded.
      return Class.forName(primitiveType);
    }
    catch (ClassNotFoundException e)
    {
      throw WebException.internalError(e);
    }
  }
}
