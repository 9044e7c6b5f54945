/*
 * Checks that Transcoders converts an entity's body to the type named in its
 * X-APEX-PREFERRED-CONTENT-TYPE header when a registered transcoder can, here XML to JSON. An
 * entity without that header, or one already of that type, comes back as the same object. A
 * preferred type that cannot be produced from the entity's type gives 400.
 */
package oracle.dbtools.rt.transcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.json.xml.XMLToJSON;
import oracle.dbtools.rt.service.ServiceLocator;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.WebException;

import org.junit.After;
import org.junit.Test;

public class TranscodersTest {

	@After
	public void teardown() {
		ServiceLocator.teardown();
	}

	@Test
	public void transcodesToThePreferredTypeOnly() throws Exception {
		// XMLToJSON is registered alongside Transcoders, so the locator can supply the conversion
		// from XML to JSON.
		ServiceLocator.setup(XMLToJSON.class, Transcoders.class);
		Transcoders t = ServiceLocator.acquire(Transcoders.class);
		Entity xml = entity("<a/>", "Content-Type", "text/xml", "X-APEX-PREFERRED-CONTENT-TYPE", "application/json");
		Entity json = t.transform(xml);
		// The result carries the new Content-Type, and <a/> becomes an object keyed by the element
		// name.
		assertEquals("application/json {\"a\":{}}", json.headers().header("Content-Type").value() + " " + StreamCopy.string(json.body()));
		Entity plain = entity("<a/>", "Content-Type", "text/xml");
		// With no preferred type the entity is returned as it is, not copied.
		assertSame(plain, t.transform(plain));
		Entity already = entity("{}", "Content-Type", "application/json", "X-APEX-PREFERRED-CONTENT-TYPE", "application/json");
		assertSame(already, t.transform(already));
		try {
			t.transform(entity("a", "Content-Type", "text/csv", "X-APEX-PREFERRED-CONTENT-TYPE", "application/json"));
			fail();
		} catch (WebException e) {
			assertEquals(HttpStatusCode.BAD_REQUEST, e.statusCode());
		}
	}

	/**
	 * Headers are given as alternating names and values.
	 */
	private static Entity entity(String body, String... headers) throws Exception {
		return Entities.entity(StreamCopy.toInputStream(body), Entities.headers(headers));
	}
}
