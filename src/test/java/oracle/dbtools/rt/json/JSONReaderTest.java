/*
 * Parses JSON text with JSONReader.read, builds a tree with JSONReader.build, writes it back with
 * JSONBuilder.render, and checks that malformed text raises IllegalStateException.
 */
package oracle.dbtools.rt.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

public class JSONReaderTest {

	@Test
	public void readsAndRendersAgain() throws Exception {
		String json = "{\"a\":[1,2.5,-3e2,true,false,\"x\\\"\\\\\\n\\u00e9\"],\"o\":{\"p\":{}},\"n\":null}";
		// Spaces around every comma and at both ends test that whitespace is skipped.
		JSONNode tree = JSONReader.build(JSONReader.read(new StringReader(" " + json.replace(",", " , ") + " ")));
		assertEquals("{\"a\":[1,2.5,-300.0,true,false,\"x\\\"\\\\\\n\u00e9\"],\"o\":{\"p\":{}}}", JSONBuilder.render(tree));
	}

	@Test
	public void nullsInArraysAndPrimitiveArraysAreWritten() throws Exception {
		// Unlike object members, nulls inside arrays are written.
		assertEquals("[1,null,2]", JSONBuilder.render(JSONReader.build(JSONReader.read(new StringReader("[1,null,2]")))));
		// a binary column's value
		assertEquals("{\"b\":[1,2]}", JSONBuilder.o().p("b", JSONBuilder.v((Object) new byte[] { 1, 2 })).toString());
	}

	@Test
	public void malformedTextIsRefused() throws Exception {
		// In order: missing colon, missing value, trailing comma, misspelled literal, unclosed
		// object, unclosed string.
		for (String bad : new String[] { "{\"a\"}", "{\"a\":}", "[1,]", "{\"a\":tru}", "{\"a\":1", "\"x" }) {
			try {
				JSONReader.build(JSONReader.read(new StringReader(bad)));
				fail(bad);
			} catch (IllegalStateException e) {
				// what the callers report as 400
			}
		}
	}
}
