/*
 * Turns the first row of a query into an HTTP entity, where column 1 holds the MIME type and
 * column 2 the body. generate builds a query statement from the request through SQLResource and
 * runs it with the inherited query. It converts the body column to an InputStream according to its
 * runtime type, adds headers, and passes the entity through the injected transcoders. The row
 * iterator stays open until the returned entity's stream is closed; on not-found or on failure it
 * is closed in the finally block instead.
 */
package oracle.dbtools.rt.resource.generator;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.apex.utilities.Text;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.query.ResultRow;
import oracle.dbtools.rt.query.UsesQuery;
import oracle.dbtools.rt.query.jdbc.SQLExceptions;
import oracle.dbtools.rt.service.model.Property;
import oracle.dbtools.rt.service.model.Reference;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.transcode.Transcoders;
import oracle.dbtools.rt.util.NullOrEmpty;
import oracle.dbtools.rt.util.ReaderStream;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.WebException;
import oracle.xdb.XMLType;

@Service(
  properties  = {
    @Property(name="oracle.dbtools.rt.web.ResourceGenerator",value=LobGenerator.TYPE),
    @Property(name="oracle.dbtools.rt.web.ResourceGeneratorLabel",value="Media Resource"),
    @Property(name="oracle.dbtools.rt.web.ResourceGeneratorDescription",value="Generate a resource from a result set having a single row and two columns. The first column specifies the MIME type of the resource. The second column contains the content of the resource."),
    @Property(name="oracle.dbtools.rt.web.ResourceGeneratorExample",value="select mime_type,content from media where path={path}")
  }
)
public class LobGenerator extends UsesQuery  implements ResourceGenerator
{
  // Injected by the service framework or through setTranscoders; generate calls it directly, so it
  // must be set before any request.
  @Reference
  private Transcoders transcoders;
  
  @Override
  public Entity generate(final ResourceRequest request) throws IOException
  {
    Entity entity = null;
    SQLResource sqlResource = SQLResource.query(request);
    Map<String,?> params = sqlResource.inboundValues();
    
    // The two -1 arguments go straight to the query; only the first row is read below, and any
    // further rows are ignored.
    Iterator<ResultRow> rows = query.query(sqlResource.statement(),params,-1,-1);
    
    try {
      if (  !rows.hasNext() ) {
        throw WebException.notFound();
      }
      ResultRow resource = rows.next();
      
      // Following the service description, column 1 is read as the MIME type string and column 2
      // as the content.
      ContentType contentType = ContentType.contentType(resource.get(1,String.class));
      Object content = resource.get(2);
      
      InputStream bytes = null;
      // Bytes are chosen by runtime type: a stream passes through, a Reader is encoded with the
      // default charset, a String or XMLType goes through its string form, and SQLXML supplies its
      // binary stream. Any other type, including a null column, ends in service unavailable.
      if ( content instanceof InputStream ) {
        bytes = (InputStream)content;
      }
      else {
        if ( content instanceof Reader ) {
          bytes = ReaderStream.stream((Reader)content,Text.defaultCharset());
        }
        else {
          if ( content instanceof String ) {
            bytes = StreamCopy.toInputStream((String)content);
          }
          else {
            if ( content instanceof SQLXML ) {
              SQLXML xml = (SQLXML)content;
              bytes = xml.getBinaryStream();
            }
            
            else {
              if ( content instanceof XMLType ) {
                XMLType xml = (XMLType)content;
                bytes = StreamCopy.toInputStream(xml.getStringVal());
              }
              else {
                throw WebException.serviceUnavailable();
              }
            }
          }
        }
      }
      
      EntityHeadersBuilder headers = Entities.headers();
      
      // Forwards the caller's preferred content types as a header, only when there are some.
      if ( !NullOrEmpty.nullOrEmpty(request.preferredContentType()) ) {
        headers.header("X-APEX-PREFERRED-CONTENT-TYPE",request.preferredContentType());
      }
      
      headers.header(HttpHeader.CONTENT_TYPE,contentType);
      
      // The document base is passed along only when the request has one.
      if ( !NullOrEmpty.nullOrEmpty(request.request().documentBase()) ) {
        headers.header("X-APEX-DOC-BASE", request.request().documentBase());
      }
      
      // The entity is handed to the transcoders, and their result is what gets returned. Closing
      // its stream closes the rows, so the content is read while the query is still open.
      entity = transcoders.transform(Entities.entity(Closeables.alsoClose(bytes,bytes,rows),headers.build()));
    }
    catch ( SQLException sqle ) {
      SQLExceptions.wrap(sqle);
    }
    finally {
      // Closes the row iterator on not-found and errors; a returned entity closes it itself.
      if ( entity == null ) {
        Closeables.close(rows);
      }
    }
    return entity;
  }
 
  
  // Lets the transcoders be set directly instead of by injection.
  protected void setTranscoders(Transcoders t) {
    this.transcoders = t;
  }
  
  // Value of the ResourceGenerator service property above, and the type key under which this
  // generator is listed.
  public static final String TYPE = "resource/lob";
}
