/*
 * Handles POST to _/resources.zip by importing one or more resource template documents, each
 * created with the overwrite flag set to true. A multipart request is read part by part, and each
 * file part is imported under its own declared content type. Any other request imports its body
 * under the request's content type. A zip or Java archive is opened, and each non-folder entry is
 * passed to the inherited create as a resource document. The reply is a created response pointing
 * at _/resources, since overwrite mode returns no template location.
 */
package oracle.dbtools.rt.resource.templates;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.service.model.Property;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.HttpResources;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.web.WebException;
import oracle.dbtools.rt.web.fileupload.FileUploadEntity;

import org.apache.commons.fileupload.FileItemStream;

@Service(
   properties = { @Property(name = "oracle.dbtools.rt.web.uri.template", value = ImportResourceTemplates.URI_TEMPLATE), 
      @Property(name = "oracle.dbtools.rt.web.method", value = "POST") })
public class ImportResourceTemplates extends PostResourceTemplate implements RequestHandler {

    @Override
    public HttpResource dispatch(RequestEntity request) throws IOException {
        
        // Form fields in a multipart body are skipped; only file parts are imported, in the order
        // they arrive, and each part's stream is closed before the loop moves to the next part.
        if (FileUploadEntity.isMultipartContent(request)) {
            
            FileUploadEntity uploads = FileUploadEntity.fileUpload(request);
            for (Iterator<FileItemStream> items = uploads.iterator(); items.hasNext();) {
                FileItemStream upload = items.next();
                if (!upload.isFormField()) {
                    // A part with no declared type still reaches create, which treats a null type
                    // as a plain resource document.
                    ContentType contentType = ContentType.contentType(upload.getContentType());
                    InputStream content = null;
                    try {
                        content = upload.openStream();
                        create(contentType, content);
                    } finally {
                        Closeables.close(content);
                    }
                }
            }
        } else
            create(request.contentType(), request.body());
        
        return HttpResources.created("_/resources");

    }
    
    // Chooses by media type: a null or resource type imports the stream as one document, and a zip
    // or jar imports each of its entries. Anything else fails with an unsupported media type error
    // before any content is read.
    protected void create(ContentType contentType, InputStream content) throws IOException { 
        
        if (null == contentType || RESOURCE_MEDIA_TYPE.matches(contentType))
            create(RESOURCE_MEDIA_TYPE, content, true);
        else if (ZIP_MEDIA_TYPE.matches(contentType) || JAR_MEDIA_TYPE.matches(contentType)) {
            ZipInputStream zip = null;
            try {
                zip = new ZipInputStream(content);
                // Each entry is read through this wrapper, so a close after one document leaves
                // the zip open for getNextEntry; the zip itself is closed only in the finally
                // block.
                InputStream dontClose = new IgnoreClose(zip);
                // Every entry but a folder is imported as a resource document whatever its name; a
                // zip with no entries imports nothing.
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
                    if (!entry.isDirectory())
                        create(RESOURCE_MEDIA_TYPE, dontClose, true);
            } finally {
                Closeables.close(zip);
            }
        } else
            throw WebException.unsupportedMediaType();
        
    }
    
    // Package-visible so the @Service annotation on this class can use it as the route.
    static final String URI_TEMPLATE = "_/resources.zip";

    static final ContentType ZIP_MEDIA_TYPE = ContentType.contentType("application/zip");
    
    private static final ContentType JAR_MEDIA_TYPE = ContentType.contentType("application/java-archive");
    
    private static final ContentType RESOURCE_MEDIA_TYPE = ContentType.contentType("application/vnd.oracle.apex+xml");
    
    // Passes reads through to the wrapped stream but turns close into a no-op.
    private final class IgnoreClose extends FilterInputStream {
        
        private IgnoreClose(InputStream in) { super(in); }
        
        @Override
        public void close() throws IOException { /* ignore */ }
        
    }

}
