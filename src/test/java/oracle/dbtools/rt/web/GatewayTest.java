/*
 * Calls procedures through a configured gateway over HTTP and checks parameters, page bodies,
 * headers, status codes, redirects and application URLs. One WebApp is started and configured for
 * the whole class and closed after it, so the tests share its state. It also parses an OWAResults
 * text directly to check how header lines are read.
 */
package oracle.dbtools.rt.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.dbtools.apex.OWAResults;

/** Pages and application URLs of the stand-in's procedures through the gateway. */
public class GatewayTest {
	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		// configure returns the app itself, so it can be chained.
		app = new WebApp().configure();
	}

	@AfterClass
	public static void stop() {
		app.close();
	}

	/**
	 * Expected list for a=1, a=2 and b=x, where a repeated name gives one line per value, in
	 * order.
	 */
	private static final String PAGE = "<li>a = 1</li>\n<li>a = 2</li>\n<li>b = x</li>";

	@Test
	public void procedureGetsItsParametersAndSendsItsPageAndHeaders() throws Exception {
		HttpResponse<String> get = app.get("show_params?a=1&a=2&b=x");
		assertEquals(200, get.statusCode());
		assertEquals("text/html;charset=utf-8", get.headers().firstValue("Content-Type").get());
		// A header set by the procedure reaches the response.
		assertEquals("2", get.headers().firstValue("X-Values").get());
		assertTrue(get.body(), get.body().contains(PAGE));
		// names are lower-cased
		HttpResponse<String> post = app.send("POST", "scott.show_params", null, "A", "1", "A", "2", "B", "x");
		// The schema-qualified name with form-body pairs reaches the same procedure and gives the
		// same page.
		assertEquals(200, post.statusCode());
		assertTrue(post.body(), post.body().contains(PAGE));
		// a header line without ":" names no header
		OWAResults page = new OWAResults("Content-type: text/html\nno header\n\n<p>page</p>");
		// Only Content-type is counted, and everything after the first blank line is the content.
		assertEquals(1, page.getHeaders().size());
		assertEquals("<p>page</p>", page.getContent());
	}

	@Test
	public void statusAndRedirectHeadersAndTheDefaultPage() throws Exception {
		// The URL argument is percent-encoded in the query, and the Location is its decoded form
		// under /apex/.
		HttpResponse<String> redirect = app.get("redirect_to?p_url=f%3Fp%3D100:1");
		assertEquals(302, redirect.statusCode());
		assertTrue(redirect.headers().firstValue("Location").get().endsWith("/apex/f?p=100:1"));
		// the default page "apex" redirects to the first application
		assertEquals(redirect.headers().map().get("Location"), app.get("").headers().map().get("Location"));
		// An application page that does not exist gives 404.
		assertEquals(404, app.get("f?p=100:7").statusCode());
	}

	@Test
	public void unknownProcedureIs404AndWrongArgumentsAre400() throws Exception {
		assertEquals(404, app.get("no_such_proc").statusCode());
		// An unknown parameter name makes the call fail with 400 rather than 404.
		assertEquals(400, app.get("show_params?c=1").statusCode());
	}

	@Test
	public void applicationUrlsRunF() throws Exception {
		// Both the f?p query form and the short path form reach the same page.
		for (String url : new String[] { "f?p=100:1", "100/1" }) {
			HttpResponse<String> page = app.get(url);
			assertEquals(url, 200, page.statusCode());
			assertTrue(url, page.body().contains("<h1>Sample Application</h1>"));
		}
	}
}
