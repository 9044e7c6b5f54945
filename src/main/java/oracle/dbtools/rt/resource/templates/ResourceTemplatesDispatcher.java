/*
 * Routes HTTP requests to resource templates. canDispatch looks a template up by path and reports
 * its URI template priority. dispatch finds the handler for the method and path, checks it, picks
 * a ResourceGenerator by the handler's content type, and returns a resource that does no work
 * until asked. That resource computes the ETag through the injected etag generator, only for GET
 * and HEAD, and builds the body through the chosen generator. Both collaborators arrive through
 * the setters, which Provider.inject finds by the field names etag and resourceTemplates.
 */
package oracle.dbtools.rt.resource.templates;

import java.io.IOException;
import java.sql.SQLException;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.service.ServiceLocator;
import oracle.dbtools.rt.service.model.Property;
import oracle.dbtools.rt.service.model.Reference;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.util.NullOrEmpty;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.RequestDispatcher;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

@Service
public class ResourceTemplatesDispatcher implements RequestDispatcher
{
  @Override
  public int canDispatch(RequestEntity request)
  {
    ResourceTemplate match = resourceTemplates.resourceTemplate(request
        .path());
    // A return of -1 means this dispatcher cannot serve the path.
    if (match == null)
      return -1;

    return match.uriTemplate().priority();
  }

  @Override
  public HttpResource dispatch(RequestEntity request) throws IOException
  {
    ResourceHandler handler = resourceTemplates.resourceHandler(
        request.method(), request.path());
    // A template can match the path and still have no handler for this method, for example a POST
    // to a template that only defines GET, and that case also ends in 404.
    if (handler == null)
      throw WebException.notFound();

    // Validation runs before any generator lookup, so a request that fails the security or
    // content-type check never reaches generation.
    validate(request, handler);

    ResourceTemplate template = resourceTemplates
        .resourceTemplate(handler.templateId());
    // The ETag handler may be null, and then the wrapper keeps a null ETag request and etag()
    // yields null.
    ResourceHandler etag = resourceTemplates.etag(handler.templateId());

    String resourceType = handler.contentType();
    // A handler without a content type is served as "json/query".
    if (resourceType == null) resourceType = "json/query";

    ResourceGenerator generator = chooseGenerator(resourceType);

    return new HttpResourceGenerator(template, handler, etag, request,
        generator);
  }

  protected void setEtag(ResourceGenerator generator)
  {
    etag = generator;
  }

  protected void setResourceTemplates(ResourceTemplates resourceTemplates)
  {
    this.resourceTemplates = resourceTemplates;
  }

  private ResourceGenerator chooseGenerator(String resourceType)
  {
    // The resource type is matched against the generator's service property, so "json/query"
    // selects the generator registered under that value; if none is registered the request is
    // answered with 404.
    ResourceGenerator generator = ServiceLocator.acquire(
        ResourceGenerator.class,
        "oracle.dbtools.rt.web.ResourceGenerator", resourceType);
    if (generator == null)
      throw WebException.notFound();

    return generator;
  }

  /**
   * There are three outcomes: null when no ETag handler exists, an empty string when the handler
   * has no content, and otherwise the value produced by running it.
   */
  private String currentETag(ResourceRequest etag) throws IOException
  {
    if (etag == null)
    {
      return null;

    }
    else if (NullOrEmpty.nullOrEmpty(etag.content()))
    {
      return "";

    }
    else
    {
      return etag(etag);
    }
  }

  /**
   * Here the name etag refers to the injected generator field, not to a request. The entity's ETag
   * header is returned, and the entity is closed in the finally block whether generation succeeds
   * or fails.
   */
  private String etag(ResourceRequest request)
  {
    Entity entity = null;
    try
    {
      entity = etag.generate(request);
      return entity.headers().header(HttpHeader.ETAG).value();

    }
    catch (IOException e)
    {
      // The IOException is wrapped as unchecked because this method does not declare it.
      throw new RuntimeException(e);

    }
    finally
    {
      Closeables.close(entity);
    }
  }

  /**
   * The ETag is only computed for GET and HEAD. Other methods get null even when an ETag handler
   * exists.
   */
  private String handleETag(ResourceRequest etag) throws IOException
  {
    String current = null;
    if (etag != null && isRead(etag))
      current = currentETag(etag);

    return current;
  }

  private boolean isRead(RequestEntity request)
  {
    return HttpMethod.GET.equals(request.method())
        || HttpMethod.HEAD.equals(request.method());
  }

  private boolean isRead(ResourceRequest request)
  {
    return HttpMethod.GET.equals(request.request().method())
        || HttpMethod.HEAD.equals(request.request().method());
  }

  private void validate(RequestEntity request, ResourceHandler handler)
  {
    request.verifySecurityConstraint(handler.securityConstraint());

    // The request body type is checked against the handler's acceptable types only for methods
    // that are not reads, since GET and HEAD are treated as carrying no body.
    if (!isRead(request))
      Requests.acceptable(request,
          ContentType.contentTypes(handler.acceptableTypes()));
  }

  /**
   * Both adapted requests are built when dispatch runs. Generation happens only when etag() or
   * response() is called.
   */
  private final class HttpResourceGenerator implements HttpResource
  {
    @Override
    public String etag() throws IOException
    {
      try
      {
        return handleETag(etag);

      }
      catch (WebException e)
      {
        // The same exception is rethrown, possibly with an extra reason attached.
        checkForTemplateEvaluationError(e);
        throw e;
      }
    }

    @Override
    public Entity response() throws IOException
    {
      try
      {
        return generator.generate(request);

      }
      catch (WebException e)
      {
        checkForTemplateEvaluationError(e);
        throw e;
      }
    }

    private final ResourceRequest etag;
    private final ResourceGenerator generator;

    private final ResourceRequest request;

    private HttpResourceGenerator(ResourceTemplate template,
        ResourceHandler handler, ResourceHandler etag, RequestEntity request,
        ResourceGenerator generator)
    {
      // The ETag request uses the same template and incoming request as the main request, but with
      // the ETag handler.
      this.etag = etag == null ? null : ResourceTemplateRequest.adapt(template, etag, request);
      this.request = ResourceTemplateRequest.adapt(template, handler,
          request);
      this.generator = generator;
    }

  }

  /**
   * A reason is added only when the status is 500 and the direct cause is an SQLException. Other
   * failures pass through unchanged.
   */
  private static void checkForTemplateEvaluationError(WebException e)
  {
    if (HttpStatusCode.INTERNAL_SERVER_ERROR == e.statusCode())
    {
      Throwable cause = e.getCause();

      if (null != cause && cause instanceof SQLException)
      {
        e.reasons(Reason
            .reason("resource.template.evaluation",
                "Error during evaluation of resource template"));
      }
    }
  }

  /**
   * This is filled with the generator whose ResourceGenerator property equals "header/etag".
   */
  @Reference(properties = @Property(name = "oracle.dbtools.rt.web.ResourceGenerator", value = ETAG_GENERATOR))
  private ResourceGenerator etag;

  @Reference
  private ResourceTemplates resourceTemplates;
  public static final String ETAG_GENERATOR = "header/etag";
}
