package oracle.dbtools.rt.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ContentTypeTest {

	@Test
	public void parsesParametersAndMatchesIgnoringThem() {
		ContentType t = ContentType.contentType(" Text/HTML ; Charset=\"utf-8\"; q=0.5;");
		assertEquals("utf-8", t.parameter("charset"));
		assertEquals("Text/HTML; q=0.5", t.removeParameter("CHARSET").toString());
		assertTrue(t.matches(ContentTypes.HTML));
		assertTrue(ContentType.contentType("*/*").matches(ContentTypes.JSON));
		assertTrue(ContentType.matches(ContentTypes.XML_TYPES, null, ContentType.contentType("application/vnd.oracle.apex+xml")));
		assertFalse(ContentType.matches(ContentTypes.JSON_TYPES, (ContentType) null));
		assertNull(ContentType.contentType(null));
		for (String bad : new String[] { "html", "text/html; charset", "a/b c" }) {
			try {
				ContentType.contentType(bad);
				fail(bad);
			} catch (WebException e) {
				assertEquals(HttpStatusCode.BAD_REQUEST, e.statusCode());
			}
		}
	}
}
