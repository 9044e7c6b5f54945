/*
 * Serves GET _/resources.zip as a zip download that holds every resource template, one entry per
 * template. When the response is asked for, compressedResourceTemplates builds the whole archive
 * in memory. Each template's content is re-serialised through cdata and drained into an entry
 * named after its URI template. The finished bytes are returned as a stream with a zip content
 * type and an attachment disposition.
 */
package oracle.dbtools.rt.resource.templates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.service.model.Property;
import oracle.dbtools.rt.service.model.Reference;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.x3p.X3PFactory;
import oracle.dbtools.rt.x3p.X3PPath;
import oracle.dbtools.rt.x3p.X3PReader;
import oracle.dbtools.rt.x3p.X3PWriterOptions;

@Service(
    properties  = {
      @Property(name="oracle.dbtools.rt.web.uri.template",value=ExportResourceTemplates.URI_TEMPLATE),
      @Property(name="oracle.dbtools.rt.web.method", value="GET")
    }
  )
public class ExportResourceTemplates implements RequestHandler
{
  @Reference
  private ResourceTemplates templates;

  public static final String URI_TEMPLATE = "_/resources.zip";

  
  @Override
  public HttpResource dispatch(final RequestEntity request) throws IOException {
    
    return new HttpResource() {
      @Override
      public String etag() throws IOException {
        return null;
      }

      @Override
      public Entity response() throws IOException {
                
        // The archive is built again on every response call, not at dispatch time.
        InputStream zipStream = compressedResourceTemplates();

        return Entities.entity(
            zipStream,
            Entities.headers(HttpHeader.CONTENT_TYPE, ExportResourceTemplates.ZIP_MIME_TYPE, "Content-Disposition", "attachment; " +
                "filename=resources.zip")
        );
      }
      
    };
  }
  
  protected void setTemplates(ResourceTemplates t)
  {
    templates = t;
  }
  
  private InputStream cdata(final InputStream content) throws IOException {
    
    X3PReader r = X3PFactory.newReader(content);
    // The reader parses the template document, and newStream writes it back out using writer
    // options that name CONTENT_PATH.
    return X3PFactory.newStream(r, new X3PWriterOptions(true, true, ExportResourceTemplates.CONTENT_PATH));
  }
  private InputStream compressedResourceTemplates() throws IOException {
    
    ByteArrayOutputStream bytes = null;
    ZipOutputStream zip = null;
    
    Iterable<ResourceTemplate> resourceTemplates = null;
    try {
      bytes = new ByteArrayOutputStream();
      zip = new ZipOutputStream(bytes);
      // The template collection is passed to Closeables.close in the finally block together with
      // the zip and byte streams.
      resourceTemplates = templates.all();

      
      for ( ResourceTemplate template : resourceTemplates ) {
        zip.putNextEntry(new ZipEntry(name(template)));
        StreamCopy.drain(cdata(template.content()), zip);
        zip.closeEntry();
      }
    }
    finally {
      // Closing the ZipOutputStream finishes the archive and writes its central directory, which
      // is why the bytes are only read after this block.
      Closeables.close(resourceTemplates,zip,bytes);
    }

    return new ByteArrayInputStream(bytes.toByteArray());
  }



  private String name(ResourceTemplate template) {
    
    String pattern = template.uriTemplate().toString();
    // Each of * : \ / < > | " ' ? becomes a hyphen, so foo/{id} gives foo-{id}.apex. Two patterns
    // that differ only in these characters give the same name, and ZipOutputStream rejects a
    // duplicate entry name with an exception.
    return pattern.replaceAll(ILLEGAL_FILE_NAME_CHARACTERS,"-") + FILE_EXTENSION;
  }
  
  // Locates a handler's content within a template document by combining the profile's handler path
  // with the reader's content element.
  private static final X3PPath 
    CONTENT_PATH = 
    X3PPath.path(ResourceTemplatesProfile.HANDLER_PATH,
                 ResourceHandlerReader.CONTENT);
  
  private static final String ILLEGAL_FILE_NAME_CHARACTERS = 
    "[\\*:\\\\/<>|\"'\\?]";
  
  private static final String FILE_EXTENSION = ".apex";
  
  static final String ZIP_MIME_TYPE = "application/zip";
}
