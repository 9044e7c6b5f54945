/*
 * Handles PUT to _/resources/{id}. The id comes from the request path, and once the response is
 * requested the body is stored as that template through the injected ResourceTemplates.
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
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;

@Service(
   properties = { @Property(name = "oracle.dbtools.rt.web.uri.template", value = "_/resources/{id}"), 
       @Property(name = "oracle.dbtools.rt.web.method", value = "PUT") })
public class PutResourceTemplate implements RequestHandler {
    
    @Override
    public HttpResource dispatch(final RequestEntity request) throws IOException {

        // The path is matched against _/resources/{id}, so the path _/resources/12 gives the id
        // 12.
        Map<String,String> params = template.decode(request.path());
        final String templateId = params.get("id");
            
        return new HttpResource() {

            @Override
            public String etag() throws IOException { return null; }

            // The update runs here rather than in dispatch, so nothing is written until the
            // response is requested. The reply has no body, only an X-APEX-FORWARD header carrying
            // the template's location.
            @Override
            public Entity response() throws IOException {
                
                templates.update(null, templateId, request.body());
                
                String location = template.encode("id", templateId);
                                
                return Entities.entity(null, Entities.headers("X-APEX-FORWARD", location));
                
            }  
        
        };

                
    }  

    protected void setTemplates(ResourceTemplates templates) { this.templates = templates; }

    private static final URITemplate template = new URITemplate("_/resources/{id}");
    
    @Reference
    private ResourceTemplates templates;
    
}
