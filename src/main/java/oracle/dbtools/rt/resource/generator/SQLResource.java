/*
 * Pairs a ResourceRequest with the statement built from it. The call and query factories start a
 * call or query builder and append the request's SQL text. They then declare every implicit
 * parameter as an IN String, followed by each explicit parameter with its own type and access.
 * Value lookups delegate to the request, and parameter adds declarations to the same builder that
 * statement() builds from.
 */
package oracle.dbtools.rt.resource.generator;

import java.util.Map;

import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.resource.templates.ResourceParameter;
import oracle.dbtools.rt.stmt.ParameterAccess;
import oracle.dbtools.rt.stmt.Statement;
import oracle.dbtools.rt.stmt.StatementBuilder;
import oracle.dbtools.rt.util.Pair;

public class SQLResource {

  private final ResourceRequest request;
  private final StatementBuilder stmt;
  
  private SQLResource(final ResourceRequest  request, final StatementBuilder stmt)
  {
    this.request = request;
    this.stmt = stmt;
  }
  
  public Map<String, ?> inboundValues() {
    return request.inboundValues();
  }

  public Pair<EntityHeaders, Map<String, Object>>
    outboundValues(final Map<String, Object> values) {
    return request.outboundValues(values);
  }

  public void parameter(final String name, final Class<?> type, final ParameterAccess access)
  {
    stmt.parameter(name, type, access);
  }
  public Statement statement() {
    // Builds from the shared builder, so declarations added through parameter() before this call
    // are part of it.
    return stmt.build();
  }
    
  public static SQLResource call(final ResourceRequest request)
  {
    StatementBuilder b = StatementBuilder.call();
    return sqlResource(b,request);
  }

  public static SQLResource query(final ResourceRequest request)
  {
    StatementBuilder b = StatementBuilder.query();
    return sqlResource(b,request);
  }
  
  private static SQLResource sqlResource(final StatementBuilder b,final ResourceRequest request)
  {
    b.append(request.content());
    
    // Implicit parameters are declared first, each as an IN String whatever its use in the SQL
    // text; explicit parameters follow in their own order.
    for ( String implicit : request.implicitParameters() ) {
      b.parameter(implicit, String.class,ParameterAccess.IN);
    }
    for ( ResourceParameter parameter : request.explicitParameters() ) {
      b.parameter(parameter.name(),parameter.primitiveType(),parameter.access());
    }
    
    return new SQLResource(request,b);
  }
}
