/*
 * Answers GET _/resource/types with a JSON array that describes every registered ResourceGenerator
 * service. dispatch looks them all up and maps each one through TO_JSON to an object with its
 * type, label, description and example service properties. It renders the array to a string once.
 * The returned resource serves that string as the body, with a JSON content type.
 */
package oracle.dbtools.rt.resource.generator;

import java.io.IOException;

import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.json.JSONBuilder;
import oracle.dbtools.rt.json.JSONValue;
import oracle.dbtools.rt.service.ServiceLocator;
import oracle.dbtools.rt.service.ServiceProperties;
import oracle.dbtools.rt.service.model.Property;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.util.Iterables;
import oracle.dbtools.rt.util.Transform;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;

@Service(
  properties  = {
    @Property(name="oracle.dbtools.rt.web.uri.template",value="_/resource/types"),
    @Property(name="oracle.dbtools.rt.web.method", value="GET")
  }
)
public class ResourceGeneratorList implements RequestHandler
{

  @Override
  public HttpResource dispatch(final RequestEntity request) throws IOException {
    
    // The list is gathered and rendered at dispatch time. response() only wraps the finished text,
    // and each call gets a fresh stream over it.
    JSONBuilder b = JSONBuilder.a(Iterables.transform(ServiceLocator.acquireAll(ResourceGenerator.class), TO_JSON));
    
    final String content = JSONBuilder.render(b.build());
    return new HttpResource() {
      @Override
      public String etag() throws IOException {
        // Returns an empty string as the etag, where the template handlers return null.
        return "";
      }
  
      @Override
      public Entity response() throws IOException {
        return Entities.entity(
            StreamCopy.toInputStream(content),
            Entities.headers(HttpHeader.CONTENT_TYPE,ContentTypes.JSON)
        );
      }      
    };
  }
  
  // The transform holds no state, so one shared instance serves every call.
  private static final ResourceGeneratorToJSON TO_JSON = new ResourceGeneratorToJSON();
  
  private static final class ResourceGeneratorToJSON implements Transform<ResourceGenerator,JSONValue<?>>
  {

    @Override
    public JSONValue<?> apply(ResourceGenerator x) {
      
      // These four keys are the properties each generator declares in its @Service annotation, as
      // LobGenerator does, so the JSON mirrors those declarations.
      String type = ServiceProperties.get(x,"oracle.dbtools.rt.web.ResourceGenerator");
      String label = ServiceProperties.get(x,"oracle.dbtools.rt.web.ResourceGeneratorLabel");
      String description = ServiceProperties.get(x,"oracle.dbtools.rt.web.ResourceGeneratorDescription");
      String example = ServiceProperties.get(x,"oracle.dbtools.rt.web.ResourceGeneratorExample");
      
      return JSONBuilder.v(
        JSONBuilder.o()
        .p("type",JSONBuilder.v(type))
        .p("label",JSONBuilder.v(label))
        .p("description",JSONBuilder.v(description))
        .p("example",JSONBuilder.v(example))
      );
    }
    
  }
}
