/*
 * Handles GET on _/resources/{id} by returning one resource template's content as APEX XML.
 * dispatch fetches the content before building the resource, so an unknown id fails with not found
 * before any resource is returned. response() only wraps the stream it already holds.
 */
package oracle.dbtools.rt.resource.templates;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.service.model.Property;
import oracle.dbtools.rt.service.model.Reference;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.WebException;

@Service(
  properties  = {
    @Property(name="oracle.dbtools.rt.web.uri.template",value="_/resources/{id}"),
    @Property(name="oracle.dbtools.rt.web.method", value="GET")
  }
)
public class GetResourceTemplate implements RequestHandler
{
  // Injected by the service framework, or set through setTemplates.
  @Reference
  private ResourceTemplates templates;
  
  @Override
  public HttpResource dispatch(final RequestEntity request) throws IOException {
    
    Map<String,String> params = template.decode(request.path());
    final String templateId = params.get("id");
    // The stream is opened here and handed to the entity unread; every response() call wraps this
    // same stream object.
    final InputStream content = templates.get(templateId);
    if (content == null)
      throw WebException.notFound();
    return new HttpResource() {
      @Override
      public String etag() throws IOException {
        return null;
      }

      @Override
      public Entity response() throws IOException {
        return Entities.entity(
            content,
            Entities.headers(HttpHeader.CONTENT_TYPE,"application/vnd.oracle.apex+xml")
        );
      }
      
    };
  }
  
  protected void setTemplates(ResourceTemplates templates) {
    this.templates = templates;
  }

  // Has the same pattern as the registered uri.template, so the id placeholder decodes from the
  // request path.
  private static final URITemplate template = new URITemplate("_/resources/{id}");
}
