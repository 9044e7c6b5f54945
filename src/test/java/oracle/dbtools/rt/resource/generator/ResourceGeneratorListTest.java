/*
 * Starts the web application and checks that the resource types listing is served as JSON and
 * names each expected handler type with a label.
 */
package oracle.dbtools.rt.resource.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import oracle.dbtools.rt.web.WebApp;

import org.junit.Test;

public class ResourceGeneratorListTest {

	@Test
	public void listsTheRegisteredGenerators() throws Exception {
		try (WebApp app = new WebApp()) {
			HttpResponse<String> types = app.get("_/resource/types");
			assertEquals("application/json", types.headers().firstValue("Content-Type").get());
			for (String type : new String[] { "json/query", "json/query;type=single", "csv/query", "resource/lob", "plsql/block" }) {
				// Matching on the start of each object checks that type comes first and is
				// followed by label, without depending on label text or on order.
				assertTrue(type, types.body().contains("{\"type\":\"" + type + "\",\"label\":"));
			}
		}
	}
}
