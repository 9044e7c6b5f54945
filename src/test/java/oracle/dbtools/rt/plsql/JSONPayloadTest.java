/*
 * Checks how JSONPayload turns a JSON request body into name and value pairs for binding. Scalar
 * members become fields, text that parses as a date or a date-time becomes a Timestamp, and
 * anything but a flat object is refused with a 400 status. The request is a dynamic proxy that
 * answers only body and contentType.
 */
package oracle.dbtools.rt.plsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Timestamp;

import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.rt.util.Pair;
import oracle.dbtools.rt.util.Timestamps;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.WebException;

import org.junit.Test;

public class JSONPayloadTest {

	@Test
	public void dateShapedTextBindsAsTimestamp() {
		StringBuilder fields = new StringBuilder();
		// The null member z produces no field, as the expected string shows, and "no" keeps its
		// text because month 13 does not parse as a date.
		for (Pair<String, Object> f : JSONPayload.toFields(request("{\"s\":\"x\",\"n\":1.5,\"b\":true,\"z\":null,"
				+ "\"when\":\"2011-03-04T06:06:07+01:00\",\"day\":\"2011-03-04\",\"no\":\"2011-13-01\"}"))) {
			Object v = f.second();
			// Timestamps are printed through Timestamps.toString so the expected text is in UTC:
			// 06:06:07 at +01:00 prints as 05:06:07Z, and a bare day prints as midnight UTC.
			fields.append(f.first()).append('=').append(v instanceof Timestamp ? Timestamps.toString(((Timestamp) v).getTime()) : v).append(' ');
		}
		assertEquals("s=x n=1.5 b=true when=2011-03-04T05:06:07.000Z day=2011-03-04T00:00:00.000Z no=2011-13-01 ", fields.toString());
		// A fraction finer than milliseconds is reduced to three digits, so .0891 prints as .089.
		assertEquals("2011-03-04T05:06:07.089Z", Timestamps.toString(Timestamps.valueOf("2011-03-04T05:06:07.0891Z")));
	}

	@Test
	public void onlyAFlatObjectIsAccepted() {
		// Each input is refused: a top-level array, a nested object, a nested array and a
		// truncated body.
		for (String bad : new String[] { "[1]", "{\"a\":{}}", "{\"a\":[1]}", "{\"a\":" }) {
			try {
				JSONPayload.toFields(request(bad));
				fail(bad);
			} catch (WebException e) {
				assertEquals(bad, HttpStatusCode.BAD_REQUEST, e.statusCode());
			}
		}
	}

	private static RequestEntity request(String body) {
		// Any method other than body and contentType returns null from the proxy.
		return (RequestEntity) Proxy.newProxyInstance(RequestEntity.class.getClassLoader(), new Class<?>[] { RequestEntity.class },
				(proxy, m, args) -> m.getName().equals("body") ? StreamCopy.toInputStream(body)
						: m.getName().equals("contentType") ? ContentType.contentType("application/json") : null);
	}
}
