/*
 * Covers the ?alt=json view of resource templates and the XML-to-JSON and XML streaming code
 * beneath it. A template posted as XML reads back as JSON, with attributes as members and element
 * text as "$t", and that JSON can be posted or put back. XMLToJSON.match strips only the alt=json
 * parameter, repeated elements become arrays only for registered paths, and the X3P reader and
 * writer copy XML unchanged, streamed content included.
 */
package oracle.dbtools.rt.json.xml;

import static oracle.dbtools.rt.resource.templates.ResourceTemplatesTest.NS;
import static oracle.dbtools.rt.resource.templates.ResourceTemplatesTest.XML;
import static oracle.dbtools.rt.resource.templates.ResourceTemplatesTest.send;
import static oracle.dbtools.rt.resource.templates.ResourceTemplatesTest.template;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.http.HttpResponse;

import javax.xml.namespace.QName;

import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.web.WebApp;
import oracle.dbtools.rt.x3p.X3PBuilder;
import oracle.dbtools.rt.x3p.X3PFactory;
import oracle.dbtools.rt.x3p.X3PPath;
import oracle.dbtools.rt.x3p.X3PReader;
import oracle.dbtools.rt.x3p.X3PWriterOptions;
import oracle.dbtools.rt.x3p.buffer.BufferHandle;

import org.junit.Test;

public class JSONDispatcherTest {

	@Test
	public void jsonViewOfATemplate() throws Exception {
		try (WebApp app = new WebApp()) {
			send(app, "POST", "_/resources", XML, template("a", "<handler type='json/query'><content>select 1 from dual</content></handler>"));
			// Id 1 is the first template this app created.
			String json = send(app, "GET", "_/resources/1?alt=json", null, null).body();
			assertEquals("{\"template\":{\"xmlns\":\"" + NS + "\",\"pattern\":\"a\",\"handler\":[{\"type\":\"json/query\",\"content\":{\"$t\":\"select 1 from dual\"}}]}}", json);

			// Posting the JSON with pattern b creates template 2, and the reply is in JSON too.
			HttpResponse<String> created = send(app, "POST", "_/resources?alt=json", "application/json", json.replace("\"a\"", "\"b\""));
			assertEquals(201, created.statusCode());
			assertEquals("application/json", created.headers().firstValue("Content-Type").get());
			assertTrue(created.body(), created.body().contains("\"pattern\":\"b\""));
			// PUT replaces template 2's pattern with c, which the plain XML GET then shows.
			assertEquals(200, send(app, "PUT", "_/resources/2?alt=json", "application/json", json.replace("\"a\"", "\"c\"")).statusCode());
			assertTrue(send(app, "GET", "_/resources/2", null, null).body().contains("pattern=\"c\""));
			// Truncated JSON is refused with 400.
			assertEquals(400, send(app, "POST", "_/resources?alt=json", "application/json", "{\"template\":").statusCode());
		}
	}

	@Test
	public void matchDropsOnlyTheJsonViewParameter() {
		// The parameter is removed and the others keep their order. The result is null when the
		// exact alt=json parameter is absent, so alt=jsonp does not match.
		assertEquals("_/resources/42", XMLToJSON.match("_/resources/42?alt=json"));
		assertEquals("a?x=1&y=2", XMLToJSON.match("a?x=1&alt=json&y=2"));
		assertNull(XMLToJSON.match("a?alt=jsonp"));
		assertNull(XMLToJSON.match("a"));
	}

	@Test
	public void repeatedElementsBecomeArraysOnlyWhenRegistered() throws Exception {
		XMLToJSON x = new XMLToJSON();
		String xml = "<r><e a='1'/><e a='2'>t</e><f/></r>";
		// Unregistered repeated elements give duplicate keys, and an empty element gives {}.
		assertEquals("{\"r\":{\"e\":{\"a\":\"1\"},\"e\":{\"a\":\"2\",\"$t\":\"t\"},\"f\":{}}}", toJson(x, xml));
		// Paths run from the root r; f is registered too, so even a single f becomes an array.
		x.multipleElements(X3PPath.path(new QName("r"), new QName("e")), X3PPath.path(new QName("r"), new QName("f")));
		assertEquals("{\"r\":{\"e\":[{\"a\":\"1\"},{\"a\":\"2\",\"$t\":\"t\"}],\"f\":[{}]}}", toJson(x, xml));
	}

	@Test
	public void xmlIsWrittenAgainAsRead() throws Exception {
		// Prefix p is rebound at each level, and the output must keep each declaration as written.
		String xml = "<a xmlns:p=\"A\"><b xmlns:p=\"B\"><c xmlns:p=\"A\" p:x=\"1\"/></b></a>";
		assertEquals(xml, StreamCopy.string(X3PFactory.newStream(X3PFactory.newReader(StreamCopy.toInputStream(xml)), new X3PWriterOptions(false, false))));
		// Attribute lists with different names must not compare equal.
		assertFalse(X3PBuilder.attributes("a", "1").equals(X3PBuilder.attributes("b", "1")));
		// The stream is built from two pieces, so a single read can return "01" alone; the writer
		// has to keep reading to the end.
		BufferHandle content = new BufferHandle() {
			@Override
			public InputStream getStream() throws IOException {
				// its first read stops short of its end
				return new SequenceInputStream(StreamCopy.toInputStream("01"), StreamCopy.toInputStream("23"));
			}

			@Override
			public void close() {
			}
		};
		X3PReader r = X3PBuilder.builder(true).startDocument().startElement(new QName("a")).characters("x").stream(content).characters("y")
				.endElement(new QName("a")).endDocument().build();
		// The streamed content lands between the two character events, in order.
		assertEquals("<a>x0123y</a>", StreamCopy.string(X3PFactory.newStream(r, new X3PWriterOptions(false, false))));
	}

	private static String toJson(XMLToJSON x, String xml) throws Exception {
		// Wraps the XML in an entity with an XML content type and returns the JSON body as a
		// string.
		return StreamCopy.string(x.apply(Entities.entity(StreamCopy.toInputStream(xml), Entities.headers("Content-Type", "application/xml"))).body());
	}
}
