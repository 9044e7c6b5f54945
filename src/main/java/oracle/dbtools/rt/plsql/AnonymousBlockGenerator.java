/*
 * Runs a PL/SQL anonymous block for an HTTP request and turns its outputs into the response.
 * generate first collects inputs according to the request: HTML form fields, the properties of a
 * JSON object body, the text fields and first file of a multipart upload, or the raw body with its
 * content type. It puts these into the statement's inbound values under their names, together with
 * contentType and body, then binds and executes them through a JDBC call. It splits the block's
 * outbound values into response headers and parameters, and writes any parameters as a JSON
 * object.
 */
package oracle.dbtools.rt.plsql;

import static oracle.dbtools.rt.entity.Entities.entity;
import static oracle.dbtools.rt.entity.Entities.headers;
import static oracle.dbtools.rt.entity.Entities.merge;
import static oracle.dbtools.rt.json.JSONBuilder.o;
import static oracle.dbtools.rt.json.JSONBuilder.toByteArray;
import static oracle.dbtools.rt.json.JSONBuilder.v;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.json.JSONBuilder;
import oracle.dbtools.rt.query.jdbc.JDBCCall;
import oracle.dbtools.rt.query.jdbc.JDBCCallProvider;
import oracle.dbtools.rt.query.jdbc.SQLExceptions;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.resource.generator.ResourceRequest;
import oracle.dbtools.rt.resource.generator.SQLResource;
import oracle.dbtools.rt.service.model.Property;
import oracle.dbtools.rt.service.model.Reference;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.stmt.ParameterAccess;
import oracle.dbtools.rt.util.Pair;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.fileupload.FileUploadEntity;

import org.apache.commons.fileupload.FileItemStream;

@Service(properties = { @Property(name = "oracle.dbtools.rt.web.ResourceGenerator", value = AnonymousBlockGenerator.ANONYMOUS_BLOCK_TYPE), @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorLabel", value = "PL/SQL Block"),
    @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorDescription", value = "Handle a request using the supplied PL/SQL anonymous block"), @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorExample", value = "begin insert into media values({path},{" + AnonymousBlockGenerator.CONTENTTYPE + "},{" + AnonymousBlockGenerator.BODY
        + "}); end;") })
public class AnonymousBlockGenerator implements ResourceGenerator
{
    @Override
    public Entity generate(ResourceRequest request) throws IOException
    {
        JDBCCall call = null;

        try {
            SQLResource resource = SQLResource.call(request);
            final boolean isForm = Requests.isHtmlForm(request.request());
            final boolean isMultipart = FileUploadEntity.isMultipartContent(request.request());
            final boolean isJson = JSONPayload.isJson(request.request());
            String contentType = null;
            InputStream body = null;
            List<Pair<String, Object>> formFields = null;

            // contentType is declared for every request, so it is always bound, as null when the
            // request gives no content type.
            resource.parameter(CONTENTTYPE, String.class, ParameterAccess.IN);

            if (isForm) {
                formFields = Requests.formFields(request.request());
                for (Pair<String, Object> formField : formFields) {
                    // Each form field is declared with the runtime class of its value, so a
                    // field's bind type follows whatever formFields produced for it.
                    resource.parameter(formField.first(), formField.second().getClass(), ParameterAccess.IN);
                }
            } else if (isJson) {
                // JSON fields are only added to the values map below, not declared here; if a
                // property name repeats, each later put overwrites the earlier one, so the last
                // one wins.
                formFields = JSONPayload.toFields(request.request());
            } else {
                if (isMultipart) {
                    formFields = new ArrayList<Pair<String, Object>>();

                    FileUploadEntity uploads = FileUploadEntity.fileUpload(request.request());
                    for (Iterator<FileItemStream> items = uploads.iterator(); items.hasNext();) {
                        FileItemStream upload = items.next();
                        // Fields are read only until the first file part. Its content type and
                        // open stream become contentType and body, and any parts after it, whether
                        // fields or files, are never read.
                        if (!upload.isFormField()) {
                            contentType = upload.getContentType();
                            body = upload.openStream();
                            break;
                        }
                        String name = upload.getFieldName();
                        String value = null;
                        InputStream text = null;
                        try {
                            text = upload.openStream();
                            value = StreamCopy.string(text);
                        } finally {
                            Closeables.close(text);
                        }
                        // A null string from StreamCopy is skipped, so that field is not bound at
                        // all.
                        if (value != null) {
                            formFields.add(Pair.pair(name, value));
                        }
                    }

                } else {
                    ContentType requestContentType = request.request().contentType();
                    if (requestContentType != null) {
                        contentType = requestContentType.toString();
                    }
                    body = request.request().body();
                }
                // body is declared only on this path; for form and JSON requests it is still put
                // into the map below, with a null value.
                resource.parameter(BODY, InputStream.class, ParameterAccess.IN);
            }

            Map<String, Object> params = (Map<String, Object>) resource.inboundValues();
            // Put before the fields, so a field named contentType replaces the request's content
            // type.
            params.put(CONTENTTYPE, contentType);

            if (formFields != null) {
                for (Pair<String, Object> formField : formFields) {
                    params.put(formField.first(), formField.second());
                }
            }

            // Put after the fields, so a field named body is overwritten by the stream, or by
            // null.
            params.put(BODY, body);

            call = jdbc.call(resource.statement());
            call.bind(params);
            Map<String, Object> outboundValues = call.execute();

            Pair<EntityHeaders, Map<String, Object>> responseValues = resource.outboundValues(outboundValues);
            Map<String, Object> responseParameters = responseValues.second();
            EntityHeaders responseHeaders = responseValues.first();
            // Only a non-empty parameter map adds the JSON content type; an empty one gives an
            // empty body from toJson and leaves the block's headers unchanged.
            if (!responseParameters.isEmpty()) {
                responseHeaders = merge(responseHeaders, headers(HttpHeader.CONTENT_TYPE, ContentTypes.JSON));

            }

            // For form and multipart submissions, a block that sets X-APEX-FORWARD also gets an
            // X-APEX-STATUS-CODE header carrying the code of MOVED_PERMANENTLY (301).
            if (isForm || isMultipart) {
                EntityHeader forward = responseHeaders.header("X-APEX-FORWARD");
                if (forward != null) {
                    responseHeaders = merge(responseHeaders, headers("X-APEX-STATUS-CODE", Integer.toString(HttpStatusCode.MOVED_PERMANENTLY.statusCode())));
                }
            }

            return entity(toJson(responseParameters), responseHeaders);

        } catch (SQLException e) {
            // wrap always throws an unchecked exception; the null return only satisfies the
            // compiler.
            SQLExceptions.wrap(e);
            return null;
        } finally {
            // Runs on success and failure alike, so the JDBC call is released whether execute
            // returns or throws.
            Closeables.close(call);
        }
    }

    static final String ANONYMOUS_BLOCK_TYPE = "plsql/block";

    static final String CONTENTTYPE = "contentType";

    static final String BODY = "body";

    @Reference
    protected JDBCCallProvider jdbc;

    protected void setJdbc(final JDBCCallProvider jdbc)
    {
        this.jdbc = jdbc;
    }

    // Writes each result as a property of one JSON object and returns its bytes as a stream; an
    // empty map gives an empty stream rather than {}.
    private InputStream toJson(Map<String, Object> results)
    {
        if (results.isEmpty())
            return StreamCopy.emptyStream();
        JSONBuilder b = o();
        for (String name : results.keySet()) {
            Object value = results.get(name);
            b.p(name, v(value));
        }
        return new ByteArrayInputStream(toByteArray(b.build()));
    }
}
