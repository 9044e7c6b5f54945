/*
 * Persistent record of one URI template: its pattern, priority, raw content text and metadata,
 * stored under a sequence-assigned primary key with the pattern as a unique secondary key. At
 * request time uriTemplate rebuilds a URITemplate from the pattern and priority. inboundValues
 * decodes the request path with it to build the bind map a handler uses. Template parameters that
 * no handler parameter claims by alias are bound as raw strings, while handler parameters are
 * converted to their declared types. Content is kept as a string and handed out as a new stream on
 * each read.
 */
package oracle.dbtools.rt.resource.templates;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.uri.HasURITemplate;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.uri.ValidURITemplate;
import oracle.dbtools.rt.util.Collections;
import oracle.dbtools.rt.util.Iterators;
import oracle.dbtools.rt.util.PrimitiveTypes;
import oracle.dbtools.rt.util.Transform;
import oracle.dbtools.rt.validation.NotNull;
import oracle.dbtools.rt.web.WebException;

@Entity
class ResourceTemplate implements HasURITemplate
{
  @NotNull
  private String content;
  private ResourceMetaData metaData;
  /**
   * ONE_TO_ONE makes the pattern unique across templates, so the pattern alone is enough to find
   * the template already stored for it.
   */
  @SecondaryKey(relate = Relationship.ONE_TO_ONE)
  @ValidURITemplate
  @NotNull
  private String pattern;
  private int priority;
  @PrimaryKey(sequence = "ResourceTemplate")
  private long templateId;

  public static final String URI_TEMPLATE = "_/resources/{id}";

  /**
   * created is a millisecond timestamp recorded in the new metadata; the private no-argument
   * constructor below exists because the entity store requires one.
   */
  ResourceTemplate(long created)
  {
    super();
    this.metaData = new ResourceMetaData(created);
  }

  @SuppressWarnings("unused")
  private ResourceTemplate()
  {
    super();
  }

  /**
   * Keys keep insertion order: implicit names first, then explicit bindings, which overwrite an
   * implicit entry of the same name. For example, if decode yields id=7 and no handler parameter
   * has the alias id, the map binds id to the string 7.
   */
  public Map<String, Object> inboundValues(ResourceHandler handler, String uri, EntityHeaders headers)
  {
    URITemplate template = uriTemplate();
    Map<String, String> params = template.decode(uri);
    Map<String, Object> bindings = new LinkedHashMap<String, Object>();

    // Implicit bindings
    Set<String> implicit = implicitParameterNames(handler);
    for (String name : implicit)
    {
      bindings.put(name, params.get(name));
    }

    // Explicit bindings
    for (ResourceParameter binding : handler.inbound())
    {
      String value = null;

      // A header binding whose header is absent adds no key at all, whereas a URI binding always
      // adds its key, even when the path lacked that value.
      if (ResourceParameter.Kind.HEADER.equals(binding.kind()))
      {
        EntityHeader header = headers.header(binding.aliasing());

        if (header != null)
        {
          value = header.value();

          Object primitive = PrimitiveTypes.valueOf(value, binding.primitiveType());

          bindings.put(binding.name(), primitive);
        }
      }
      else
      {
        // The lookup uses the alias but the map key is the parameter name, so a parameter named
        // empno aliased id reads the {id} value and binds it as empno.
        value = params.get(binding.aliasing());

        Object primitive = PrimitiveTypes.valueOf(value, binding.primitiveType());

        bindings.put(binding.name(), primitive);
      }
    }

    return bindings;
  }

  /*
   * (non-Javadoc)
   * @see oracle.dbtools.rt.uri.HasURITemplate#uriTemplate()
   */
  @Override
  public URITemplate uriTemplate()
  {
    if (this.pattern == null)
    {
      return null;
    }

    return new URITemplate(this.pattern, this.priority);
  }

  InputStream content()
  {
    InputStream content = null;

    try
    {
      content = StreamCopy.toInputStream(this.content);
    }
    catch (IOException e)
    {
      WebException.internalError(e);
      
      Closeables.close(content);
    }

    return content;
  }

  void content(InputStream content)
  {
    try
    {
      this.content = StreamCopy.string(content);
    }
    catch (IOException e)
    {
      // A read failure leaves the stored content unchanged and fails the update.
      throw WebException.internalError(e);
    }
  }

  /**
   * Needs a stored pattern, since uriTemplate answers null without one. The result is the
   * template's parameter names minus every alias of handler.parameters(), kept in template order.
   */
  Set<String> implicitParameterNames(ResourceHandler handler)
  {
    URITemplate template = uriTemplate();

    Set<String> implicit = new LinkedHashSet<String>();
    implicit.addAll(template.parameters());

    Iterator<String> explicit = explicitParameters(handler);

    Collections.removeAll(implicit, explicit);

    return implicit;
  }

  void modified(long when)
  {
    this.metaData.modified(when);
  }

  void pattern(String pattern)
  {
    this.pattern = pattern;
  }

  void priority(int priority)
  {
    this.priority = priority;
  }

  long templateId()
  {
    return this.templateId;
  }

  void templateId(long existing)
  {
    this.templateId = existing;
  }

  /**
   * Answer an iterator whose entity type is String and the value is the alias
   * name of a {@link ResourceParameter}.
   * 
   * @param handler
   *          The {@link ResourceHandler} containing the {@link ResourceParameter}.
   *          
   * @return An iterator to client named parameters
   */
  private Iterator<String> explicitParameters(ResourceHandler handler)
  {
    // Lazy view over the parameters; aliasing() falls back to the name when no alias is set, so
    // unaliased parameters still remove their own name.
    return Iterators.transform(Iterators.iterator(handler.parameters()), new Transform<ResourceParameter, String>()
    {
      @Override
      public String apply(ResourceParameter x)
      {
        return x.aliasing();
      }
    });
  }
}
