/*
 * A shared helper for ResourceRequest implementations that splits a statement's results into
 * response headers and outbound values. outboundValues keeps only the explicit parameters declared
 * OUT or INOUT. It looks each one up by name in the results and files it under its alias, either
 * as a header or in an ordered map.
 */
package oracle.dbtools.rt.resource.generator;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.resource.templates.ResourceParameter;
import oracle.dbtools.rt.stmt.ParameterAccess;
import oracle.dbtools.rt.util.Iterables;
import oracle.dbtools.rt.util.Pair;
import oracle.dbtools.rt.util.Selector;

public abstract class ResourceRequests {
  
  /**
   * Has only static members and cannot be instantiated.
   */
  private ResourceRequests() {}

  
  public static Pair<EntityHeaders,Map<String,Object>> 
    outboundValues(final ResourceRequest  request,
                   final Map<String,Object> results) {
    
    EntityHeadersBuilder b = Entities.headers();
    // LinkedHashMap keeps the outbound values in the order the parameters were declared.
    Map<String,Object> params = new LinkedHashMap<String,Object>();
    
    for ( ResourceParameter p : outbound(request) ) {
      Object value = results.get(p.name());
      
      // A parameter with no value in the results is skipped, so no empty header or null entry is
      // produced.
      if ( value == null ) {
        continue;
      }
      
      // Header values are turned into text with toString, while other values keep their type.
      if ( p.kind() == ResourceParameter.Kind.HEADER ) {
        b.header(p.aliasing(), value.toString());
      }
      else {
        params.put(p.aliasing(),value);
      }
    }
    return Pair.pair(b.build(),params);
  }

  private static Iterable<ResourceParameter> outbound(ResourceRequest request) {
    return Iterables.select(request.explicitParameters(), new Selector<ResourceParameter>() {
      @Override
      public Boolean apply(final ResourceParameter x) {
        return x.access() == ParameterAccess.OUT || x.access() == ParameterAccess.INOUT;
      }
    });
  }

}
