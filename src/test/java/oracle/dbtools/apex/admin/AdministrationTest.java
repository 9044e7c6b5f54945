/*
 * Drives the status and admin pages of a WebApp configured to keep errors and log requests. A
 * manager may only read the status page and an anonymous caller gets 401. An admin's post is
 * written to apex-config.xml, shown on the next GET and applied to the running server. The helpers
 * values, form, page and stored are shared with AdminValidationTest: they read what the page's
 * script fills in and what the configuration file holds.
 */
package oracle.dbtools.apex.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.dbtools.apex.statistics.Statistics;
import oracle.dbtools.rt.web.WebApp;

/** Status and settings pages by role. */
public class AdministrationTest {
	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		// Error keeping and logging are on so that the requests made in the tests show up in the
		// status page's error list and log.
		app = new WebApp().configure("apex.error.keepErrorMessages", "true", "apex.log.logging", "true");
	}

	@AfterClass
	public static void stop() {
		app.close();
	}

	/** The values that the page's script sets in the form (set) and shows (show), by field or element name. */
	static Map<String, String> values(String page) {
		// A LinkedHashMap keeps page order, so the form is posted in the order the page lists its
		// fields.
		Map<String, String> values = new LinkedHashMap<String, String>();
		// Matches calls written as set("name",\r\n"value");. Because . does not match line ends,
		// the greedy value group stops at the last quote before ");" on that line. For example,
		// set("apex.jdbc.MaxLimit",\r\n"10"); gives apex.jdbc.MaxLimit -> 10, and a later call
		// with the same name overwrites the earlier one.
		Matcher m = Pattern.compile("(?:set|show)\\(\"([^\"]+)\",\r\n\"(.*)\"\\);").matcher(page);
		while (m.find())
			values.put(m.group(1), m.group(2));
		return values;
	}

	/**
	 * The settings form as the Admin's page fills it, its connection fieldset disabled, with changes
	 * by name, value pairs (a null value leaves the field out).
	 */
	static String[] form(WebApp app, String... changes) throws Exception {
		Map<String, String> fields = values(page(app));
		// Keeps only apex.* settings. It drops apex.db.* fields (the disabled connection fieldset,
		// which HTML forms do not submit) and *ReuseCount fields. Names from show(...) such as
		// log.totalEntries lack the prefix and fall out here too.
		fields.keySet().removeIf(name -> !name.startsWith("apex.") || name.startsWith("apex.db.") || name.endsWith("ReuseCount"));
		// A change overwrites the field's value or adds a new field; an odd count throws on the
		// last name.
		for (int i = 0; i < changes.length; i += 2)
			fields.put(changes[i], changes[i + 1]);
		List<String> form = new ArrayList<String>();
		fields.forEach((name, value) -> {
			// A null value leaves the field out of the post entirely, which is how callers test
			// defaults.
			if (value != null)
				Collections.addAll(form, name, value);
		});
		return form.toArray(new String[0]);
	}

	static String page(WebApp app) throws Exception {
		return app.send("GET", "listenerAdmin", "admin").body();
	}

	static String stored(WebApp app) throws Exception {
		// Raw bytes decoded with the platform charset; the tests only look for substrings.
		return new String(Files.readAllBytes(new File(app.configFolder, "apex-config.xml").toPath()));
	}

	@Test
	public void managerSeesTheStatusOnlyAndAnonymousIsRefused() throws Exception {
		// One known procedure and one unknown one, so the status page shows both a log entry and a
		// not-found error.
		app.get("show_params?a=1");
		app.get("status_no_such_proc");
		String status = app.send("GET", "listenerStatus", "manager").body();
		assertTrue(status, status.contains("Total File Downloads:\t0<br />"));
		assertTrue(status, status.contains("/apex/status_no_such_proc is not found."));
		// a log entry starts with the request's time
		assertTrue(status, Pattern.compile("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d Procedure show_params ").matcher(status).find());
		assertTrue(status, status.contains(" ProcessingTime "));
		// 90061005 ms is 86400000 (one day) + 3600000 (one hour) + 60000 (one minute) + 1000 (one
		// second) + 5 ms.
		assertEquals("1 Days 01:01:01.005", Statistics.formatTime(90061005));
		// Line breaks are written as markup, not escaped.
		assertFalse(status, status.contains("&lt;br"));
		// the form is hidden and no setting is filled in
		assertTrue(status, status.contains("if (\"true\" == \"true\") form.style.display = \"none\";"));
		// The connection placeholder is left unfilled for a manager.
		assertTrue(status, status.contains("\"${conn.username}\""));
		// a Manager's post changes nothing
		assertEquals(200, app.send("POST", "listenerStatus", "manager", form(app, "apex.jdbc.MaxLimit", "7")).statusCode());
		assertFalse(stored(app).contains("MaxLimit\">7<"));

		// The manager gets 403 on the admin page, no credentials gets 401 on the status page, and
		// the configure page refuses once setup is done.
		assertEquals(403, app.send("GET", "listenerAdmin", "manager").statusCode());
		assertEquals(401, app.get("listenerStatus").statusCode());
		assertTrue(app.get("listenerConfigure").body().contains("already configured"));
	}

	@Test
	public void adminChangesSettingsThatAreStoredShownAndInEffect() throws Exception {
		// A folder that does not exist yet; the post must create it, as checked below.
		File cache = new File(app.configFolder, "cache");
		// Sets log.maxEntries to 1, so the log keeps one entry, and sets the pool's MaxLimit to 1,
		// which the held-connection check below relies on.
		HttpResponse<String> post = app.send("POST", "listenerAdmin", "admin", form(app, "apex.jdbc.MaxLimit", "1",
				"apex.security.exclusionList", "redirect_*", "apex.cache.caching", "true", "apex.cache.procedureNameList", "show_*",
				"apex.cache.directory", cache.getPath(), "apex.procedure.preProcess", "log_request", "apex.misc.defaultPage", "show_params",
				"apex.log.maxEntries", "1"));
		assertEquals(post.body(), 200, post.statusCode());
		String stored = stored(app);
		for (String entry : new String[] { "jdbc.MaxLimit\">1", "security.exclusionList\">redirect_*", "cache.caching\">true",
				"cache.procedureNameList\">show_*", "procedure.preProcess\">log_request", "misc.defaultPage\">show_params", "log.maxEntries\">1" })
			assertTrue(stored, stored.contains("<entry key=\"apex." + entry + "</entry>"));
		assertTrue(cache.isDirectory());

		// in effect without a restart
		assertEquals(403, app.get("redirect_to?p_url=f").statusCode());
		assertTrue(app.get("").body().contains("<h1>Parameters</h1>"));
		assertTrue(app.get("show_log").body().contains("<tr><td>1</td>"));
		// the pool that serves requests has the new limit
		Method connection = app.classLoader().loadClass("oracle.dbtools.apex.Connections").getMethod("getConnection");
		// With one connection held, a second request must fail. That failure arrives wrapped in
		// InvocationTargetException, and try-with-resources still closes the held connection.
		try (Connection held = (Connection) connection.invoke(null)) {
			connection.invoke(null);
			fail("a second connection from a pool of at most 1");
		} catch (InvocationTargetException e) {
			// refused
		}
		String page = page(app);
		assertEquals("1", values(page).get("apex.jdbc.MaxLimit"));
		assertEquals("redirect_*", values(page).get("apex.security.exclusionList"));
		// One entry remains, which matches log.maxEntries of 1.
		assertEquals("1", values(page).get("log.totalEntries"));
		// Caching is on but nothing is cached yet, so the count is 0 against the default maximum
		// of 500.
		assertTrue(page, page.contains("Caching Files:<br />\tTotal Entries: 0   Maximum Entries Allowed: 500"));

		// clearing the errors and the log, turning caching off
		post = app.send("POST", "listenerAdmin", "admin", form(app, "apex.error.clearCache", "true", "apex.log.clearCache", "true",
				"apex.cache.caching", "false"));
		assertEquals(post.body(), 200, post.statusCode());
		page = page(app);
		// Both the error count and the log count are back to zero after the clear flags.
		assertEquals("0", values(page).get("misc.totalEntries"));
		assertEquals("0", values(page).get("log.totalEntries"));
		assertTrue(page, page.contains("Caching file is disabled."));
		// The clear flags act once and are never written to the stored configuration.
		assertFalse(stored(app).contains("clearCache"));
	}
}
