/*
 * Checks that the admin settings post refuses invalid values. Each test builds a form from the
 * current settings page with AdministrationTest.form, posts it as the admin role, and checks three
 * things: the status, the messages in the body, and the stored configuration file before and after
 * the post. One WebApp is configured once for the whole class and closed after it, so settings a
 * test stores stay in place for the tests that run after it.
 */
package oracle.dbtools.apex.admin;

import static oracle.dbtools.apex.admin.AdministrationTest.form;
import static oracle.dbtools.apex.admin.AdministrationTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.dbtools.rt.web.WebApp;

/** AdminManager's checks of posted settings: a refused post answers 400 with its messages and stores nothing. */
public class AdminValidationTest {
	/**
	 * Shared by all tests; each test either compares against the file read at its own start or
	 * posts the fields it relies on.
	 */
	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebApp().configure();
	}

	@AfterClass
	public static void stop() {
		app.close();
	}

	/**
	 * Changes are applied on top of the form the admin page shows now, so fields not named keep
	 * their present values, and a null value drops its field from the post.
	 */
	private static HttpResponse<String> post(String... changes) throws Exception {
		return app.send("POST", "listenerAdmin", "admin", form(app, changes));
	}

	/**
	 * Entries are key, value pairs that must appear as exact entry elements. For example,
	 * ("apex.cache.maxEntries", "500") looks for <entry key="apex.cache.maxEntries">500</entry>.
	 * An odd count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private static void assertStored(String stored, String... entries) {
		for (int i = 0; i < entries.length; i += 2)
			assertTrue(stored, stored.contains("<entry key=\"" + entries[i] + "\">" + entries[i + 1] + "</entry>"));
	}

	@Test
	public void unknownFunctionProceduresAndCacheFolderAreAllReported() throws Exception {
		// Read before the post so the last assertion can prove that a refused post wrote nothing.
		String before = stored(app);
		// Four faults in one post, each of which must be reported: an unknown function, an
		// uncreatable cache folder, one unknown pre-procedure and an unknown post-procedure.
		HttpResponse<String> r = post("apex.security.requestValidationFunction", "no_such_fn(:URL)", "apex.cache.caching", "true",
				"apex.cache.procedureNameList", "show_*", "apex.cache.directory", "/proc/apex-cache",
				"apex.procedure.preProcess", "show_params,no_pre", "apex.procedure.postProcess", "no_post");
		assertEquals(400, r.statusCode());
		String body = r.body();
		assertTrue(body, body.contains("The syntax of the database function call \nno_such_fn(:URL)\n is incorrect"));
		assertTrue(body, body.contains("Cache File Location /proc/apex-cache is not valid.  Cannot create directory."));
		assertTrue(body, body.contains("Pre-procedure no_pre is invalid."));
		// show_params is a known procedure, so only the unknown name in the comma list is
		// reported.
		assertFalse(body, body.contains("Pre-procedure show_params"));
		assertTrue(body, body.contains("Post-procedure no_post is invalid."));
		assertEquals(before, stored(app));
	}

	@Test
	public void cacheFolderIsCheckedOnlyWithCachingOn() throws Exception {
		// A path that exists but is a file, which gives the "not a valid directory" message rather
		// than the "Cannot create directory" one.
		String file = new File(app.configFolder, "apex-config.xml").getPath();
		HttpResponse<String> r = post("apex.cache.caching", "true", "apex.cache.procedureNameList", "show_*", "apex.cache.directory", file);
		assertEquals(400, r.statusCode());
		assertTrue(r.body(), r.body().contains("Cache File Location " + file + " is not a valid directory."));
		// With caching off the same path is accepted, so the folder is checked only when caching
		// is on.
		assertEquals(200, post("apex.cache.caching", "false", "apex.cache.directory", file).statusCode());
	}

	@Test
	public void nonNumericLimitIsRefusedWithItsErrorText() throws Exception {
		String before = stored(app);
		HttpResponse<String> r = post("apex.jdbc.MaxLimit", "ten");
		assertEquals(400, r.statusCode());
		// The number parser's message comes back HTML-escaped, with quotes as &quot;.
		assertTrue(r.body(), r.body().contains("For input string: &quot;ten&quot;"));
		assertEquals(before, stored(app));
	}

	/** A setting that cannot be put into effect is not stored, and the next valid post works. */
	@Test
	public void refusedSettingLeavesTheConfigurationAsItWas() throws Exception {
		HttpResponse<String> r = post("apex.cache.maxEntries", "xyz");
		assertEquals(400, r.statusCode());
		assertTrue(r.body(), r.body().contains("For input string: &quot;xyz&quot;"));
		// The stored value is still 500, the value held before the refused post.
		assertStored(stored(app), "apex.cache.maxEntries", "500");
		assertEquals(200, post("apex.misc.defaultPage", "show_params").statusCode());
		// The root path now serves show_params, so the accepted setting is in effect without a
		// restart.
		assertTrue(app.get("").body().contains("<h1>Parameters</h1>"));
	}

	@Test
	public void fieldsLeftOutOrEmptyTakeTheirDefaultsButMaximaAreKept() throws Exception {
		// Non-default values are set first so that the next post shows which fields revert.
		assertEquals(200, post("apex.security.maxEntries", "300", "apex.cache.caching", "true", "apex.cache.procedureNameList", "show_*",
				"apex.misc.defaultPage", "show_params").statusCode());
		// maxEntries and caching are left out of the form, and the default page is sent empty.
		HttpResponse<String> r = post("apex.security.maxEntries", null, "apex.cache.caching", null, "apex.misc.defaultPage", "");
		assertEquals(r.body(), 200, r.statusCode());
		// The left-out maximum keeps 300, the left-out caching flag becomes false, and the empty
		// default page becomes "apex".
		assertStored(stored(app), "apex.security.maxEntries", "300", "apex.cache.caching", "false", "apex.misc.defaultPage", "apex");
	}
}
