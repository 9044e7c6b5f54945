/*
 * Detects JSON request bodies and flattens a single top-level JSON object into name-value pairs
 * for binding as PL/SQL parameters. The body is read as a stream of parse events: the first must
 * open an object, and after that each property name must be followed by a scalar value until the
 * object closes. Scalars become Boolean, numeric, Timestamp or String values, null properties are
 * dropped, and anything nested is rejected as a bad request.
 */
package oracle.dbtools.rt.plsql;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.Text;
import oracle.dbtools.rt.json.JSONEvent;
import oracle.dbtools.rt.json.JSONReader;
import oracle.dbtools.rt.util.Pair;
import oracle.dbtools.rt.util.Timestamps;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.WebException;

abstract class JSONPayload
{
        static boolean isJson(final RequestEntity request)
        {
            ContentType requestContentType = request.contentType();
            // True only when the request's content type matches one of the JSON content types; the
            // body is not inspected.
            return ContentType.matches(ContentTypes.JSON_TYPES, requestContentType);
        }

        static List<Pair<String, Object>> toFields(RequestEntity request)
        {
            List<Pair<String, Object>> fields = new ArrayList<Pair<String, Object>>();
            InputStream body = null;
            Reader reader = null;
            Iterator<JSONEvent> json = null;

            try {
                body = request.body();
                // JSON text is read as UTF-8, whatever the platform's default charset.
                reader = Text.reader(body);
                json = JSONReader.read(reader);
                // An empty body yields no events and so an empty field list, not an error.
                if (json.hasNext()) {
                    boolean finished = false;
                    JSONEvent event = json.next();

                    if (event.type() != JSONEvent.Type.START_OBJECT)
                        throw WebException.badRequest(Reason.reason("json", "Expected an object but got: " + event.type()));

                    do {
                        // The loop ends at the closing brace of the top-level object or when the
                        // events run out; nothing after that closing brace is read.
                        if (finished || !json.hasNext())
                            break;

                        event = json.next();

                        if (event.type() == JSONEvent.Type.END_OBJECT) {
                            finished = true;
                            continue;
                        }

                        if (event.type() != JSONEvent.Type.PROPERTY_NAME)
                            throw WebException.badRequest(Reason.reason("json", "Expected a property but got: " + event.type()));

                        String name = event.propertyName();
                        event = json.next();

                        switch (event.type()) {
                            // A null property adds no pair, so that name is absent from the
                            // returned list.
                            case NULL_VALUE:
                                break;
                            case BOOLEAN_VALUE:
                                fields.add(Pair.pair(name, Boolean.valueOf(event.booleanValue())));
                                break;
                            case NUMERIC_VALUE:
                                fields.add(Pair.pair(name, event.numberValue()));
                                break;
                            case STRING_VALUE:
                                String text = event.stringValue();
                                Object value = text;
                                // A string that Timestamps.isTimestamp accepts is bound as a
                                // java.sql.Timestamp built from Timestamps.valueOf; any other
                                // string stays text.
                                if (Timestamps.isTimestamp(text))
                                    value = new Timestamp(Timestamps.valueOf(text));
                                fields.add(Pair.pair(name, value));
                                break;
                            // Arrays and nested objects reach this branch, so {"a":[1]} is
                            // rejected with 400 rather than flattened.
                            default:
                                throw WebException.badRequest(Reason.reason("json", "Expected a value but got: " + event.type()));
                        }
                    }
                    while (true);
                }

            } catch (IOException e) {
                throw WebException.internalError(e);
            } catch (IllegalStateException e) {
                // A parse failure that surfaces as IllegalStateException is reported as a bad
                // request carrying its message, while an I/O failure is reported as an internal
                // error.
                throw WebException.badRequest(Reason.reason("json", e.getMessage()));
            } finally {
                // Closes the event iterator, the reader and the body together on every exit,
                // normal or thrown.
                Closeables.close(json, reader, body);
            }
            return fields;
        }
}
