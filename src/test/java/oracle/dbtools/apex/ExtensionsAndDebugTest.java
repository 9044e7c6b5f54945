/*
 * Each test starts and closes its own web application. The first names the two sample hook classes
 * in the setting, separated by a comma, and checks that the pre-processing one answers one request
 * itself while other requests still reach their procedure; the second captures standard output
 * during one request.
 */
package oracle.dbtools.apex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

import oracle.dbtools.rt.web.WebApp;

/** Extensions named in apex.extentions and the debugger setting. */
public class ExtensionsAndDebugTest {

	@Test
	public void anExtensionIsRegisteredAndRunsFirst() throws Exception {
		try (WebApp app = Requests.start("apex.extentions", "oracle.dbtools.apex.hooks.samples.PreProcessSample,oracle.dbtools.apex.hooks.samples.PostProcessSample")) {
			// This path is one the pre-processing sample answers itself, with Hello World and a
			// cookie, instead of running the procedure.
			HttpResponse<String> handled = app.get("show_params?/my/requested/cached/file");
			assertEquals(200, handled.statusCode());
			assertEquals("Hello World", handled.body());
			assertTrue(handled.headers().allValues("Set-Cookie").toString(), handled.headers().firstValue("Set-Cookie").get().startsWith("extentionCookie="));
			// other requests run their procedure, whose page the post-processing sample rewrites
			String page = app.get("show_params?a=x&b=%23REPLACE_ME%23").body();
			// %23REPLACE_ME%23 arrives as #REPLACE_ME#, which the rewritten page shows as sdfsdfg.
			assertTrue(page, page.contains("<li>a = x</li>\n<li>b = sdfsdfg</li>"));
		}
	}

	@Test
	public void theDebuggerSettingPrintsEachRequestsTrace() throws Exception {
		try (WebApp app = new WebApp().configure("apex.debug.debugger", "true")) {
			String trace = Requests.printed(() -> app.get("show_params?b=x"));
			assertTrue(trace, trace.contains("==== doGet()===="));
			// each text on a line of its own
			assertTrue(trace, trace.contains("*** Found procedure in cache: show_params\n*** "));
			assertTrue(trace, trace.contains("begin\n show_params(B => ?);\nend;"));
			assertTrue(trace, trace.contains("<li>b = x</li>"));
		}
	}
}
