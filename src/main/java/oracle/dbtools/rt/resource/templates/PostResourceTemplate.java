/*
 * Handles POST to _/resources by passing the body to the injected ResourceTemplates and answering
 * with the new template's location; a returned id of 42 gives _/resources/42.
 */
package oracle.dbtools.rt.resource.templates;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.rt.service.model.Property;
import oracle.dbtools.rt.service.model.Reference;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.HttpResources;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;

@Service(properties = 
    { @Property(name = "oracle.dbtools.rt.web.uri.template", value = "_/resources"),
      @Property(name = "oracle.dbtools.rt.web.method", value = "POST") })
public class PostResourceTemplate implements RequestHandler {

    @Override
    public HttpResource dispatch(RequestEntity request) throws IOException {
        
        // Creates with overwrite off, so create returns an encoded location to report.
        String location = create(request.contentType(), request.body(), false);
        
        return HttpResources.created(location);
        
    }
    
    // With overwrite set, the id from templates.create is not encoded and null is returned. This
    // is the path ImportResourceTemplates uses for each imported document.
    protected String create(ContentType contentType, InputStream content, boolean overwrite) throws IOException {
        
        String templateId = this.templates.create(content, overwrite);
        return overwrite ? null : TEMPLATE.encode("id", templateId);
        
    }
    
    protected void setTemplates(ResourceTemplates templates) { this.templates = templates; }

    @Reference
    private ResourceTemplates templates;
    
    private static final URITemplate TEMPLATE = new URITemplate("_/resources/{id}");


}
