package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.util.NullOrEmpty;

/**
 * Entity tag handling for a dispatched resource. A resource with an etag is sent with it, quoted,
 * in the ETag header. When the request's If-None-Match names that tag (weakly compared) or is *,
 * a GET or HEAD is answered 304 Not Modified with no body, and any other method fails with 412
 * Precondition Failed; the resource is then closed unread.
 */
public abstract class ETags {

	private ETags() {
	}

	public static Entity handle(RequestEntity request, HttpResource resource) throws IOException {
		String etag = resource.etag();
		if (NullOrEmpty.nullOrEmpty(etag)) {
			return resource.response();
		}
		// Wraps a bare etag in quotes, so abc becomes "abc". Tags already quoted or weak (W/"abc")
		// are kept as they are.
		String tag = etag.startsWith("\"") || etag.startsWith("W/\"") ? etag : '"' + etag + '"';
		if (matches(request.headers().header(IF_NONE_MATCH), tag)) {
			// The resource is closed before the 412 is thrown, so it is never left open on either
			// path.
			Closeables.close(resource);
			if (!HttpMethod.GET.equals(request.method()) && !HttpMethod.HEAD.equals(request.method())) {
				throw WebException.preconditionFailed();
			}
			return Entities.entity(StreamCopy.emptyStream(), Entities.headers(HttpHeader.ETAG, tag,
					"X-APEX-STATUS-CODE", Integer.toString(HttpStatusCode.NOT_MODIFIED.statusCode())));
		}
		return Entities.merge(resource.response(), Entities.headers(HttpHeader.ETAG, tag));
	}

	private static boolean matches(EntityHeader ifNoneMatch, String tag) {
		if (ifNoneMatch != null) {
			for (String value : ifNoneMatch) {
				// A single header value may list several tags separated by commas. Each tag is
				// trimmed before it is compared.
				for (String candidate : value.split(",")) {
					candidate = candidate.trim();
					if ("*".equals(candidate) || weak(candidate).equals(weak(tag))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static String weak(String tag) {
		// Weak comparison: W/"a" and "a" are treated as equal.
		return tag.startsWith("W/") ? tag.substring(2) : tag;
	}

	private static final String IF_NONE_MATCH = "If-None-Match";
}
