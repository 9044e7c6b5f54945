/*
 * Adapts a stored template, the handler chosen for it and the incoming request to the
 * ResourceRequest interface used by the generator. Each method delegates: content and explicit
 * parameters come from the handler, and implicit names and inbound values come from the template
 * applied to the request path and headers. Outbound values come from ResourceRequests applied to
 * this adapter. Instances are made only through adapt, since the constructor is private.
 */
package oracle.dbtools.rt.resource.templates;

import java.util.ArrayList;
import java.util.Map;

import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.resource.generator.ResourceRequests;
import oracle.dbtools.rt.util.Iterables;
import oracle.dbtools.rt.util.Pair;
import oracle.dbtools.rt.web.RequestEntity;

public class ResourceTemplateRequest implements ResourceRequest
{
  private final ResourceHandler handler;
  private final RequestEntity request;
  private final ResourceTemplate template;

  /**
   * Construct a {@link ResourceTemplateRequest} from the {@code ResourceTemplate},
   * handler and {@link RequestEntity}
   * 
   * @param template
   *          The resource template.
   * @param handler
   *          The handler to process the request and the template.
   * @param request
   *          The request.
   */
  private ResourceTemplateRequest(ResourceTemplate template, ResourceHandler handler, RequestEntity request)
  {
    super();
    this.template = template;
    this.handler = handler;
    this.request = request;
  }

  @Override
  public String content()
  {
    return handler.content();
  }

  @Override
  public Iterable<ResourceParameter> explicitParameters()
  {
    return Iterables.iterable(handler.parameters());
  }

  @Override
  public Iterable<String> implicitParameters()
  {
    return template.implicitParameterNames(handler);
  }

  @Override
  public Map<String, Object> inboundValues()
  {
    // Values are recomputed on each call from the current path and headers; nothing is cached
    // here.
    return template.inboundValues(handler, request.path(), request.headers());
  }

  @Override
  public Pair<EntityHeaders, Map<String, Object>> outboundValues(Map<String, Object> results)
  {
    return ResourceRequests.outboundValues(this, results);
  }

  /*
   * (non-Javadoc)
   * @see
   * oracle.dbtools.rt.resource.generator.ResourceRequest#preferredContentType()
   */
  @Override
  public String[] preferredContentType()
  {
    // Answers null when the header is absent; otherwise every value the header carries is copied
    // into the array, so a header with two values gives a two-element array.
    EntityHeader preferred = request.headers().header("X-APEX-PREFERRED-CONTENT-TYPE");
    if (preferred == null)
    {
      return null;
    }

    ArrayList<String> values = new ArrayList<String>();

    Iterables.add(values, preferred.values());

    return values.toArray(new String[values.size()]);
  }

  static ResourceRequest adapt(ResourceTemplate template, ResourceHandler handler, RequestEntity request)
  {
    return new ResourceTemplateRequest(template, handler, request);
  }

  /*
   * (non-Javadoc)
   * @see
   * oracle.dbtools.rt.resource.generator.ResourceRequest#request()
   */
  @Override
  public RequestEntity request()
  {
    return request;
  }
}
