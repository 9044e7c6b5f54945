/*
 * Checks parsing and matching of ContentType, how Requests builds a RequestEntity's path and query
 * from a servlet request, reading of HTTP date headers under a German default locale, and one case
 * of PrimitiveTypes.isNumeric. The servlet request is a dynamic proxy that answers from a map
 * keyed by method name.
 */
package oracle.dbtools.rt.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.util.PrimitiveTypes;

import org.junit.Test;

public class ContentTypeTest {

	@Test
	public void parsesParametersAndMatchesIgnoringThem() {
		// Surrounding spaces and a trailing semicolon are accepted, the quotes around the charset
		// value are removed, and parameter names are looked up without regard to case.
		ContentType t = ContentType.contentType(" Text/HTML ; Charset=\"utf-8\"; q=0.5;");
		assertEquals("utf-8", t.parameter("charset"));
		// Removing charset keeps the type as written and the remaining q parameter.
		assertEquals("Text/HTML; q=0.5", t.removeParameter("CHARSET").toString());
		assertTrue(t.matches(ContentTypes.HTML));
		assertTrue(ContentType.contentType("*/*").matches(ContentTypes.JSON));
		// A null among the candidates does not stop the XML vendor type from matching.
		assertTrue(ContentType.matches(ContentTypes.XML_TYPES, null, ContentType.contentType("application/vnd.oracle.apex+xml")));
		// A lone null content type never matches.
		assertFalse(ContentType.matches(ContentTypes.JSON_TYPES, (ContentType) null));
		assertNull(ContentType.contentType(null));
		// A missing slash, a parameter with no value and a space inside the type are each rejected
		// with 400.
		for (String bad : new String[] { "html", "text/html; charset", "a/b c" }) {
			try {
				ContentType.contentType(bad);
				fail(bad);
			} catch (WebException e) {
				assertEquals(HttpStatusCode.BAD_REQUEST, e.statusCode());
			}
		}
	}

	@Test
	public void requestPathKeepsItsSlashesAndWholeQuery() throws Exception {
		// Any method the map does not name returns null from the proxy.
		Map<String, Object> answers = Map.of("getServletPath", "/rest", "getPathInfo", "/notes/1", "getContextPath", "/apex", "getScheme", "http",
				"getServerName", "localhost", "getServerPort", 80, "getMethod", "GET", "getHeaderNames", Collections.emptyEnumeration(), "getQueryString", "p=f%3Fq");
		HttpServletRequest servlet = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> answers.get(m.getName()));
		RequestEntity request = Requests.request(servlet);
		// The path joins the servlet path and the path info without the context path or a leading
		// slash, and the query is decoded, so %3F becomes ?.
		assertEquals("rest/notes/1?p=f?q", request.path());
		// The query part keeps the decoded ? inside the value.
		assertEquals("p=f?q", Requests.pathAndQuery(request).second());
	}

	@Test
	public void headerDatesAreReadInEnglishWhateverTheDefaultLocale() throws Exception {
		Locale locale = Locale.getDefault();
		// The default locale is changed before loading and restored in finally, so later tests see
		// the original.
		Locale.setDefault(Locale.GERMANY);
		// classes loaded afresh, as a server started in that locale has them
		URL[] classes = { Entities.class.getProtectionDomain().getCodeSource().getLocation() };
		// With the platform loader as parent, the classes at Entities' code location are defined
		// again by this loader, so their static state is built under the German default;
		// reflection is needed because these classes differ from the test's own.
		try (URLClassLoader fresh = new URLClassLoader(classes, ClassLoader.getPlatformClassLoader())) {
			Object headers = fresh.loadClass(Entities.class.getName()).getMethod("headers", CharSequence[].class).invoke(null,
					(Object) new CharSequence[] { "Date", "Fri, 02 Jan 2026 03:04:05 GMT" });
			Object date = fresh.loadClass(EntityHeaders.class.getName()).getMethod("header", CharSequence.class).invoke(headers, "Date");
			// The expected value is the header's instant in epoch milliseconds.
			assertEquals(1767323045000L, fresh.loadClass(EntityHeader.class.getName()).getMethod("dateValue").invoke(date));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aSignOrBarBetweenDigitsIsNoNumber() {
		// A minus or a bar between digits makes the text non-numeric.
		assertFalse(PrimitiveTypes.isNumeric("12-34") || PrimitiveTypes.isNumeric("12|34"));
	}
}
