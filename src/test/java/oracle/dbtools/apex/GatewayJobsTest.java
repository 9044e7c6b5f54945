/*
 * One web application, started once for the class and closed after its last test, serves every
 * test here, so its database rows and cache entries persist from one test to the next. It caches
 * only get_file and runs log_request both before and after each procedure. Each test sends
 * requests through it and checks status codes, headers and the HTML lists or tables that the
 * sample procedures print.
 */
package oracle.dbtools.apex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.AbstractMap.SimpleEntry;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.dbtools.rt.web.WebApp;

/**
 * The gateway's jobs through the web application: flexible parameters,
 * an upload, a download and its cache, pre- and post-process procedures, :YES: in the query.
 */
public class GatewayJobsTest {
	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebApp().configure("apex.cache.caching", "true", "apex.cache.procedureNameList", "get_file", "apex.procedure.preProcess", "log_request",
				"apex.procedure.postProcess", "log_request");
	}

	@AfterClass
	public static void stop() {
		app.close();
	}

	@Test
	public void flexibleParametersPassNameAndValueArrays() throws Exception {
		// The leading ! asks for flexible parameters; a repeated name such as y yields one list
		// item per value, in order.
		HttpResponse<String> page = app.get("!flex_params?x=1&y=2&y=3");
		assertEquals(200, page.statusCode());
		assertTrue(page.body(), page.body().contains("<li>x = 1</li>"));
		assertTrue(page.body(), page.body().contains("<li>y = 2</li>\n<li>y = 3</li>"));
		HttpResponse<String> none = app.get("!flex_params");
		assertEquals(200, none.statusCode());
		// With no parameters the list is empty.
		assertTrue(none.body(), none.body().contains("<ul>\n</ul>"));
	}

	@Test
	public void anUploadIsStoredAndItsFieldGetsTheStoredName() throws Exception {
		HttpResponse<String> page = Requests.multipart(app, "show_params", "b", "x", "a", new SimpleEntry<>("hello.txt", "Hello, upload.".getBytes()));
		assertEquals(page.body(), 200, page.statusCode());
		// Pulls the stored name out of the page; if it is absent the body comes back unchanged and
		// the next check fails with the page as its message.
		String name = page.body().replaceFirst("(?s).*<li>a = (F\\d+/hello\\.txt)</li>.*", "$1");
		assertTrue(page.body(), name.matches("F\\d+/hello\\.txt"));
		assertTrue(page.body(), page.body().contains("<li>b = x</li>"));
		HttpResponse<String> file = app.get("get_file?p_name=" + name);
		assertEquals("Hello, upload.", file.body());
		// The content type follows from the .txt name, with a charset added.
		assertEquals("text/plain;charset=utf-8", file.headers().firstValue("Content-Type").get());
	}

	@Test
	public void aDownloadIsCachedAndServedFromTheCache() throws Exception {
		// HTTP dates are English whatever the server's default locale
		Locale locale = Locale.getDefault();
		// A German default would give German day and month names to any date formatted with the
		// default locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			cachedDownload();
		} finally {
			// Restored in finally, so a failed assertion does not leave the German default to
			// later tests in the same JVM.
			Locale.setDefault(locale);
		}
	}

	private void cachedDownload() throws Exception {
		HttpResponse<String> first = app.get("get_file?p_name=readme.txt");
		assertEquals(200, first.statusCode());
		assertEquals("Hello from the file table.\n", first.body());
		String modified = first.headers().firstValue("Last-Modified").get();
		try (Connection db = Requests.database(app)) {
			// With the row gone, the next response can come only from the cache.
			db.createStatement().executeUpdate("DELETE FROM FLOWS_FILES.WWV_FLOW_FILE_OBJECTS$ WHERE NAME = 'readme.txt'");
			db.commit();
		}
		HttpResponse<String> cached = app.get("get_file?p_name=readme.txt");
		assertEquals(200, cached.statusCode());
		assertEquals("Hello from the file table.\n", cached.body());
		assertEquals(modified, cached.headers().firstValue("Last-Modified").get());
		// Sending the cached date back as If-Modified-Since must get 304 with an empty body.
		HttpResponse<String> notModified = Requests.send(HttpRequest.newBuilder(app.uri("get_file?p_name=readme.txt")).header("If-Modified-Since", modified));
		assertEquals(304, notModified.statusCode());
		assertEquals("", notModified.body());
		// another file's request is not in the cache
		assertEquals(404, app.get("get_file?p_name=readme.txt&").statusCode());
	}

	@Test
	public void preAndPostProcessProceduresLogEachRequest() throws Exception {
		app.get("show_params?b=logged");
		String log = app.get("show_log").body();
		// before a GET the gateway has not yet set the CGI environment
		assertTrue(log, log.matches("(?s).*<td></td><td></td></tr>\n<tr><td>\\d+</td><td>[^<]+</td><td>GET</td><td>/show_params</td></tr>\n.*"));
	}

	@Test
	public void yesInTheQueryStringPrintsTheTrace() throws Exception {
		String trace = Requests.printed(() -> app.get("f?p=100:1:::YES:"));
		assertTrue(trace, trace.contains("begin\n f(P => ?);\nend;"));
		assertTrue(trace, trace.contains("<h1>Sample Application</h1>"));
		// Without YES the same page prints no trace of the call.
		assertFalse(Requests.printed(() -> app.get("f?p=100:1")).contains("f(P => ?)"));
	}
}
