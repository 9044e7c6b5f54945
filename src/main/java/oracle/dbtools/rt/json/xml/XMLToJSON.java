package oracle.dbtools.rt.json.xml;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.json.JSONReader;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.transcode.Transcoder;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.WebException;
import oracle.dbtools.rt.x3p.X3PFactory;
import oracle.dbtools.rt.x3p.X3PPath;

/**
 * Transcodes XML to JSON and JSON to XML. The elements that profiles register as repeating are
 * always written as JSON arrays. Registered as a {@link Transcoder} and under its own type, so
 * profiles can be handed it.
 */
@Service(provides = { Transcoder.class, XMLToJSON.class })
public class XMLToJSON implements Transcoder, JSONProfile {

	/**
	 * A JSON body becomes XML of the first preferred type; as the request is then meant for the
	 * XML resource, its path loses the JSON view parameter (see {@link #match(String)}). Any
	 * other body becomes JSON.
	 */
	@Override
	public Entity apply(Entity entity) {
		try {
			final EntityHeaders headers = entity.headers();
			// JSON in gives XML out; any other body is read as XML.
			if (ContentType.matches(ContentTypes.JSON_TYPES, contentType(headers))) {
				final EntityHeader path = headers.header(PATH);
				// The XML type comes from the preferred content type header. The path header is
				// set to null when absent or when it asks for no JSON view.
				final EntityHeaders xml = Entities.headers(HttpHeader.CONTENT_TYPE, headers.header(PREFERRED).value(),
						PATH, path == null ? null : match(path.value()));
				// The JSON body is decoded as UTF-8 whatever charset its content type names.
				return Entities.entity(X3PFactory.newStream(JSON2X3PReader.transform(
						JSONReader.read(new InputStreamReader(entity.body(), StandardCharsets.UTF_8)))), Entities.merge(headers, xml));
			}
			// Passes this so the stream can ask hasMultipleElements while writing arrays.
			return Entities.entity(new XMLToJSONStream(X3PFactory.newReader(entity.body()), this),
					Entities.merge(headers, Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.JSON)));
		} catch (IllegalStateException e) {
			// what JSONReader throws for malformed JSON
			throw WebException.badRequest(Reason.reason("json", e.getMessage()));
		} catch (IOException e) {
			// I/O failures answer 500, while malformed JSON answers 400.
			throw WebException.internalError(e);
		}
	}

	@Override
	public boolean canTransform(ContentType from, ContentType... to) {
		// Only across the two families, in either direction; XML to XML and JSON to JSON are
		// refused.
		return (from.matches(ContentTypes.XML_TYPES) && ContentType.matches(ContentTypes.JSON_TYPES, to))
				|| (from.matches(ContentTypes.JSON_TYPES) && ContentType.matches(ContentTypes.XML_TYPES, to));
	}

	@Override
	public boolean hasMultipleElements(X3PPath path) {
		return multipleElements.contains(path);
	}

	/**
	 * Registers elements that may repeat, so they are written as JSON arrays even when a document
	 * holds one.
	 * 
	 * @param paths the paths of the repeating elements
	 */
	public void multipleElements(X3PPath... paths) {
		// Duplicates are ignored because the target is a set. Copy-on-write lets registration
		// happen while transforms are reading.
		multipleElements.addAll(Arrays.asList(paths));
	}

	/**
	 * Maps the path of a JSON view to the path of the XML resource it shows: the same path without
	 * the query parameter alt=json, e.g. "_/resources/42?alt=json" gives "_/resources/42" and
	 * "a?x=1&alt=json" gives "a?x=1".
	 * 
	 * @param path a request path with its query
	 * @return the path of the XML resource, or null if the path asks for no JSON view
	 */
	public static String match(String path) {
		final int q = path.indexOf('?');
		if (q < 0) {
			return null;
		}
		boolean json = false;
		final StringBuilder query = new StringBuilder();
		// Only the exact text "alt=json" counts, and every copy is removed. Empty pieces such as
		// "a?&&x=1" are dropped, and "a?alt=json" gives "a".
		for (String parameter : path.substring(q + 1).split("&")) {
			if (ALT_JSON.equals(parameter)) {
				json = true;
			} else if (!parameter.isEmpty()) {
				query.append(query.length() == 0 ? "?" : "&").append(parameter);
			}
		}
		return json ? path.substring(0, q) + query : null;
	}

	private static ContentType contentType(EntityHeaders headers) {
		final EntityHeader h = headers.header(HttpHeader.CONTENT_TYPE);
		return h == null ? null : ContentType.contentType(h.value());
	}

	private final Set<X3PPath> multipleElements = new CopyOnWriteArraySet<X3PPath>();

	private static final String ALT_JSON = "alt=json";
	private static final String PATH = "X-APEX-PATH";
	private static final String PREFERRED = "X-APEX-PREFERRED-CONTENT-TYPE";

}
