/*
 * Copies the names and values of a servlet request's headers into an EntityHeaders built by
 * Entities.headers(). Every lookup, iteration, comparison and toString is then answered from that
 * copy, so later changes to the request are not seen.
 */
package oracle.dbtools.rt.web;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;

/**
 * The headers of a servlet request, each with all the values it was sent with, read once when
 * constructed.
 */
public class HTTPRequestEntityHeaders implements EntityHeaders {

	public HTTPRequestEntityHeaders(HttpServletRequest request) {
		EntityHeadersBuilder b = Entities.headers();
		Enumeration<String> names = request.getHeaderNames();
		// getHeaderNames may return null when the container does not permit access to headers,
		// which leaves the copy empty.
		while (names != null && names.hasMoreElements()) {
			String name = names.nextElement();
			List<String> values = Collections.list(request.getHeaders(name));
			b.header(name, values.toArray(new String[values.size()]));
		}
		headers = b.build();
	}

	@Override
	public int compareTo(EntityHeaders o) {
		return headers.compareTo(o);
	}

	@Override
	public EntityHeader header(CharSequence name) {
		return headers.header(name);
	}

	@Override
	public Iterator<String> iterator() {
		return headers.iterator();
	}

	@Override
	public String toString() {
		return headers.toString();
	}

	private final EntityHeaders headers;
}
