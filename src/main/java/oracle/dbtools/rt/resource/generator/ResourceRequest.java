/*
 * Describes one request to a generator: the web request, the SQL text, its declared and implicit
 * parameters, the values bound in, how results map back to headers and values, and the preferred
 * content types.
 */
package oracle.dbtools.rt.resource.generator;

import java.util.Map;

import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.resource.templates.ResourceParameter;
import oracle.dbtools.rt.util.Pair;
import oracle.dbtools.rt.web.RequestEntity;

public interface ResourceRequest
{
  public RequestEntity request();
  public String content();
  
  public Iterable<ResourceParameter> explicitParameters();
  public Iterable<String> implicitParameters();
  
  public Map<String,Object> 
    inboundValues();
  
  public Pair<EntityHeaders,Map<String,Object>> 
    outboundValues(final Map<String,Object> results);

  public String[] preferredContentType();
  
}
