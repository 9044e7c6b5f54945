/*
 * Drives the resource template admin API of a running WebApp over HTTP: creating, listing,
 * updating, validating and deleting XML templates, exporting them as a zip, importing a zip, an
 * archive with folder entries or a multipart upload, reloading stored templates in a second app,
 * and calling the handlers that templates define. Each test opens its own WebApp in
 * try-with-resources, so it is closed when the test ends. The helpers template, send and request
 * build the XML and the HTTP calls. request derives the base URI from the resource types URL, so
 * calls go to whatever address the app listens on.
 */
package oracle.dbtools.rt.resource.templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oracle.dbtools.rt.web.WebApp;

import org.junit.Test;

/**
 * Template admin, export and import, and serving templates, through the web application.
 */
public class ResourceTemplatesTest {

	@Test
	public void templateAdmin() throws Exception {
		try (WebApp app = new WebApp()) {
			// A successful create answers 201 with a Location whose last segment is the new
			// template's id, which every later call in this test uses.
			HttpResponse<String> created = send(app, "POST", "_/resources", XML, template("notes/{id}", GET_ROW));
			assertEquals(201, created.statusCode());
			String location = created.headers().firstValue("Location").get();
			String id = location.substring(location.lastIndexOf('/') + 1);
			// The listing links each template by its id with alt=json.
			assertTrue(send(app, "GET", "_/resources", null, null).body().contains("href=\"_/resources/" + id + "?alt=json\""));
			assertTrue(send(app, "GET", "_/resources/" + id, null, null).body().contains("pattern=\"notes/{id}\""));
			assertEquals(200, send(app, "PUT", "_/resources/" + id, XML, template("memos/{id}", GET_ROW)).statusCode());
			assertTrue(send(app, "GET", "_/resources/" + id, null, null).body().contains("pattern=\"memos/{id}\""));

			// A template with no pattern, an unparseable handler type and no content element is
			// refused, and the body lists each of the three reasons.
			String reasons = send(app, "POST", "_/resources", XML, "<template xmlns='" + NS + "'><handler type='no type'/></template>").body();
			assertTrue(reasons, reasons.contains("<b>pattern</b>: may not be null") && reasons.contains("is not a valid content type: no type")
					&& reasons.contains("Must have a content element"));
			// An unclosed brace in the pattern is refused, and so is a second template with the
			// pattern memos/{id}, which the PUT above gave to the first template.
			assertEquals(400, send(app, "POST", "_/resources", XML, template("a/{b", GET_ROW)).statusCode());
			assertEquals(400, send(app, "POST", "_/resources", XML, template("memos/{id}", GET_ROW)).statusCode());

			// Once DELETE answers 204 the id is gone, so GET answers 404.
			assertEquals(204, send(app, "DELETE", "_/resources/" + id, null, null).statusCode());
			assertEquals(404, send(app, "GET", "_/resources/" + id, null, null).statusCode());
		}
	}

	@Test
	public void exportAndImport() throws Exception {
		try (WebApp app = new WebApp()) {
			send(app, "POST", "_/resources", XML, template("a/{id}", GET_ROW));
			send(app, "POST", "_/resources", XML, template("b", GET_ROW));
			// The zip is read as bytes, because the String body handler that send uses would
			// decode the binary content as text.
			HttpResponse<byte[]> zip = CLIENT.send(request(app, "GET", "_/resources.zip", null, null).build(),
					HttpResponse.BodyHandlers.ofByteArray());
			assertEquals("application/zip", zip.headers().firstValue("Content-Type").get());
			List<String> names = new ArrayList<String>();
			try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
				for (java.util.zip.ZipEntry e = entries.getNextEntry(); e != null; e = entries.getNextEntry()) {
					names.add(e.getName());
				}
			}
			// Each template becomes one entry named from its pattern, as a/{id} gives a-{id}.apex.
			assertEquals("[a-{id}.apex, b.apex]", names.toString());

			// Deletes ids 1 and 2, which relies on the fresh app numbering the two templates from
			// 1, so the import below meets no existing pattern.
			for (int id = 1; id <= 2; id++) {
				send(app, "DELETE", "_/resources/" + id, null, null);
			}
			HttpRequest.Builder post = request(app, "POST", "_/resources.zip", "application/zip", null)
					.POST(HttpRequest.BodyPublishers.ofByteArray(zip.body()));
			assertEquals(201, CLIENT.send(post.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
			// an archive with its folder entries
			ByteArrayOutputStream folders = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(folders)) {
				out.putNextEntry(new ZipEntry("d/"));
				out.putNextEntry(new ZipEntry("d/d.apex"));
				// Only the file entry gets data; the folder entry d/ has no bytes, and the import
				// must pass over it while still taking d/d.apex.
				out.write(template("d", GET_ROW).getBytes("UTF-8"));
			}
			post = request(app, "POST", "_/resources.zip", "application/zip", null).POST(HttpRequest.BodyPublishers.ofByteArray(folders.toByteArray()));
			assertEquals(201, CLIENT.send(post.build(), HttpResponse.BodyHandlers.ofString()).statusCode());
			String boundary = "b0und";
			// The multipart body has one file part holding a template, and the same import URL
			// accepts it as well as a zip.
			String multipart = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"c.apex\"\r\nContent-Type: " + XML
					+ "\r\n\r\n" + template("c", GET_ROW) + "\r\n--" + boundary + "--\r\n";
			assertEquals(201, send(app, "POST", "_/resources.zip", "multipart/form-data; boundary=" + boundary, multipart).statusCode());
			// The listing shows every imported pattern: a/{id} and b from the zip, d from the
			// archive with folders, and c from the upload.
			String list = send(app, "GET", "_/resources", null, null).body();
			assertTrue(list, list.contains(">a/{id}<") && list.contains(">b<") && list.contains(">c<") && list.contains(">d<"));
		}
	}

	@Test
	public void templatesSurviveRestart() throws Exception {
		File saved;
		try (WebApp app = new WebApp()) {
			send(app, "POST", "_/resources", XML, template("kept", GET_ROW));
			// Only the path is kept, and the files under it are read after the first app has
			// closed.
			saved = new File(app.configFolder, "bdb");
		}
		try (WebApp app = new WebApp()) {
			// The saved store files are copied into the new app's configFolder before its first
			// template request, and the listing then contains kept.
			File bdb = new File(app.configFolder, "bdb");
			bdb.mkdirs();
			for (File f : saved.listFiles()) {
				Files.copy(f.toPath(), new File(bdb, f.getName()).toPath());
			}
			assertTrue(send(app, "GET", "_/resources", null, null).body().contains(">kept<"));
		}
	}

	@Test
	public void servingTemplates() throws Exception {
		try (WebApp app = new WebApp()) {
			// Handlers run SQL, so the database settings are configured before any template is
			// called.
			app.configure();
			// Template t/{n} has an etag query, the GET handler, and a POST block that takes h
			// from the X-H header and f from the request body and returns out.
			send(app, "POST", "_/resources", XML, template("t/{n}",
					"<etag><content>select :n from dual</content></etag>" + GET_ROW
							+ "<handler method='POST' type='plsql/block' accept='application/json, application/x-www-form-urlencoded'><parameter name='h' source='header' aliasing='X-H'/>"
							+ "<parameter name='out' access='OUT'/><content>begin :out := :n || :h || :f; end;</content></handler>"));
			send(app, "POST", "_/resources", XML, template("one/{n}",
					"<handler type='json/query;type=single'><content>select 'x' s from dual where :n = '1'</content></handler>"));
			send(app, "POST", "_/resources", XML, template("t.csv", "<handler type='csv/query'><content>select 1 a, 'b' b, 'line1\nline2' c from dual</content></handler>"));
			send(app, "POST", "_/resources", XML, template("lob/{n}",
					"<handler type='resource/lob'><content>select 'text/plain', 'hello ' || :n from dual</content></handler>"));

			HttpResponse<String> rows = send(app, "GET", "t/5", null, null);
			// The GET row carries the bound URI parameter n as text.
			assertEquals("{\"items\":[{\"n\":\"5\",\"s\":\"x\"}]}", rows.body());
			String etag = rows.headers().firstValue("ETag").get();
			// Sending the first response's ETag back in If-None-Match gives 304, because the etag
			// query result has not changed.
			assertEquals(304, send(app, "GET", "t/5", null, null, "If-None-Match", etag).statusCode());
			// The single-row type gives one object with no items wrapper, and a query that returns
			// no row gives 404.
			assertEquals("{\"s\":\"x\"}", send(app, "GET", "one/1", null, null).body());
			assertEquals(404, send(app, "GET", "one/2", null, null).statusCode());
			// a value with a line break is quoted
			assertEquals("1,b,\"line1\nline2\"", send(app, "GET", "t.csv", null, null).body().trim());
			HttpResponse<String> lob = send(app, "GET", "lob/7", null, null);
			// The lob handler's first column sets Content-Type and its second column is the body.
			assertEquals("text/plain hello 7", lob.headers().firstValue("Content-Type").get() + " " + lob.body());
			// The POST block reads f from a form body and from a JSON body alike; out joins 5 from
			// the path, h from the header and the value of f.
			assertEquals("{\"out\":\"5hf\"}", send(app, "POST", "t/5", "application/x-www-form-urlencoded", "f=f", "X-H", "h").body());
			assertEquals("{\"out\":\"5hj\"}", send(app, "POST", "t/5", "application/json", "{\"f\":\"j\"}", "X-H", "h").body());
			// text/csv is not in the handler's accept list, so the request is refused with 415.
			assertEquals(415, send(app, "POST", "t/5", "text/csv", "f").statusCode());
		}
	}

	/**
	 * One HttpClient is shared by every test and helper.
	 */
	static final HttpClient CLIENT = HttpClient.newHttpClient();
	public static final String NS = "http://xmlns.oracle.com/apex/resource-template";
	public static final String XML = "application/vnd.oracle.apex+xml";
	/**
	 * Shared GET handler that returns n and a constant column s.
	 */
	static final String GET_ROW = "<handler method='GET' type='json/query'><content>select :n n, 'x' s from dual</content></handler>";

	/**
	 * The pattern and the handler XML are inserted without escaping, so they must already be valid
	 * attribute and element text.
	 */
	public static String template(String pattern, String handlers) {
		return "<template xmlns='" + NS + "' pattern='" + pattern + "'>" + handlers + "</template>";
	}

	/** Sends a request with an optional body of the content type, followed by header name, value pairs. */
	public static HttpResponse<String> send(WebApp app, String method, String path, String contentType, String body, String... headers)
			throws Exception {
		return CLIENT.send(request(app, method, path, contentType, body, headers).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpRequest.Builder request(WebApp app, String method, String path, String contentType, String body,
			String... headers) throws Exception {
		// Resolving ../../ against the types URL gives the application base, at the cost of one
		// extra GET for each request.
		URI base = app.get("_/resource/types").uri().resolve("../../");
		HttpRequest.Builder b = HttpRequest.newBuilder(base.resolve(path)).method(method,
				body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (contentType != null) {
			b.header("Content-Type", contentType);
		}
		// Headers come as name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// at the last name.
		for (int i = 0; i < headers.length; i += 2) {
			b.header(headers[i], headers[i + 1]);
		}
		return b;
	}
}
