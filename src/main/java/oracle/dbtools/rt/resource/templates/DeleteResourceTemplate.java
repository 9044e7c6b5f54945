/*
 * Handles DELETE on _/resources/{id} by removing the identified resource template. dispatch
 * decodes the id from the request path with a URITemplate that matches the registered pattern. The
 * returned resource deletes the template only when its response is requested. It replies with no
 * body and carries the 204 No Content status in a header.
 */
package oracle.dbtools.rt.resource.templates;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.service.model.Property;
import oracle.dbtools.rt.service.model.Reference;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;

@Service(
  properties  = {
    @Property(name="oracle.dbtools.rt.web.uri.template",value="_/resources/{id}"),
    @Property(name="oracle.dbtools.rt.web.method", value="DELETE")
  }
)
public class DeleteResourceTemplate implements RequestHandler
{
  // Injected by the service framework, or set through setTemplates.
  @Reference
  private ResourceTemplates templates;
  
  @Override
  public HttpResource dispatch(final RequestEntity request) throws IOException {
    
    Map<String,String> params = template.decode(request.path());
    final String templateId = params.get("id");
    
    return new HttpResource() {
      @Override
      public String etag() throws IOException {
        return null;
      }

      @Override
      public Entity response() throws IOException {
        
        templates.delete(null, templateId);

        // The status travels in the X-APEX-STATUS-CODE header rather than through the entity
        // itself.
        return Entities.entity(
            null,
            Entities.headers("X-APEX-STATUS-CODE", Integer.toString(HttpStatusCode.NO_CONTENT.statusCode()))
        );
      }
      
    };
  }
  
  protected void setTemplates(ResourceTemplates templates) {
    this.templates = templates;
  }

  // Must match the uri.template property above so that decode finds the id placeholder.
  private static final URITemplate template = new URITemplate("_/resources/{id}");
}
