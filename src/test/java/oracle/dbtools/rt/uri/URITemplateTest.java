/*
 * Checks URITemplate matching and decoding, and the order in which URITemplates.choose returns the
 * templates that match a path.
 */
package oracle.dbtools.rt.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class URITemplateTest {

	@Test
	public void literalCharactersMatchThemselvesAndParametersDecode() {
		URITemplate t = new URITemplate("a.b/{id}?x={x}");
		// The dot and the ? are literal, and parameters decode to their text with spaces kept.
		assertEquals("{id=42, x=y z}", t.decode("a.b/42?x=y z").toString());
		assertFalse(t.matches("aXb/42?x=1"));
		// An empty value for id does not match.
		assertFalse(t.matches("a.b/?x=1"));
		// A path that does not match decodes to an empty map, not null.
		assertTrue(t.decode("other").isEmpty());
	}

	@Test
	public void lowerPriorityThenMoreParametersIsChosenFirst() {
		List<Named> all = Arrays.asList(new Named("t/x", 0), new Named("t/{a}", 0), new Named("{a}/{b}", 1), new Named("u/{a}", 0));
		// u/{a} does not match t/x and drops out; at priority 0, t/{a} comes before t/x, and
		// {a}/{b} at priority 1 comes last.
		assertEquals("[t/{a}, t/x, {a}/{b}]", URITemplates.choose(all, "t/x").toString());
	}

	private static final class Named implements HasURITemplate {
		Named(String pattern, int priority) {
			template = new URITemplate(pattern, priority);
		}

		@Override
		public URITemplate uriTemplate() {
			return template;
		}

		@Override
		public String toString() {
			return template.toString();
		}

		private final URITemplate template;
	}
}
