/*
 * Checks the gateway before and during first configuration. Until settings are stored, every
 * request gets 503. The configuration page takes the database settings and refuses ones that fail
 * to connect with 400 and the driver's error text. After configure succeeds, the settings are
 * stored, procedures are served, and the page refuses to configure again.
 */
package oracle.dbtools.rt.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.Test;

/** Start and first configuration. */
public class FirstConfigurationTest {

	@Test
	public void unconfiguredGatewayAnswers503() throws Exception {
		try (WebApp app = new WebApp()) {
			// Both a procedure URL and the root answer 503 while nothing is configured.
			assertEquals(503, app.get("show_params?a=1").statusCode());
			assertEquals(503, app.get("").statusCode());
		}
	}

	@Test
	public void configurationIsCheckedByConnectingThenStoredAndThePoolStarts() throws Exception {
		try (WebApp app = new WebApp()) {
			HttpResponse<String> page = app.get("listenerConfigure");
			assertEquals(200, page.statusCode());
			assertTrue(page.body().contains("name=\"apex.db.password\""));

			// A wrong password and a wrong port each fail the connection check, and the code in
			// the body comes from the database driver.
			HttpResponse<String> wrong = app.send("POST", "listenerConfigure", null, WebApp.settings("apex.db.password", "lion"));
			assertEquals(400, wrong.statusCode());
			assertTrue(wrong.body(), wrong.body().contains("ORA-01017"));
			wrong = app.send("POST", "listenerConfigure", null, WebApp.settings("apex.db.port", "1522"));
			assertEquals(400, wrong.statusCode());
			assertTrue(wrong.body(), wrong.body().contains("17002"));
			// A failed attempt stores nothing, so the gateway stays unavailable.
			assertEquals(503, app.get("show_params").statusCode());

			app.configure();
			// Settings are written to apex-config.xml in the config folder as entry elements.
			String stored = new String(Files.readAllBytes(new File(app.configFolder, "apex-config.xml").toPath()));
			assertTrue(stored, stored.contains("<entry key=\"apex.db.sid\">XE</entry>"));
			assertEquals(200, app.get("show_params").statusCode());
			// anonymous users are refused once configured
			assertTrue(app.get("listenerConfigure").body().contains("already configured"));
		}
	}
}
