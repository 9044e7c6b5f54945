/*
 * Serves files from a temporary folder through URIDispatcher and a FileResolver, then uses
 * ETags.handle to add entity headers and answer conditional requests. It checks that a missing
 * file gives -1 from canDispatch, a folder without a trailing slash is redirected, and a served
 * file has a type, a length and an ETag. It also checks that a matching weak If-None-Match gives
 * 304 without leaving the file open, and that a PUT whose If-None-Match lists that tag fails its
 * precondition.
 */
package oracle.dbtools.rt.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.service.ServiceLocator;
import oracle.dbtools.rt.web.ETags;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.WebException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Static files of the web application's folder, and their entity tags. The application ships no
 * static file of its own, so the folder here is a temporary one.
 */
public class URIDispatcherTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void teardown() {
		ServiceLocator.teardown();
	}

	@Test
	public void servesFilesWithEntityTags() throws Exception {
		File root = folder.newFolder();
		new File(root, "docs").mkdir();
		Files.write(new File(root, "docs/a.txt").toPath(), "hello".getBytes("UTF-8"));
		// URIResolvers comes from the locator, and the resolver is registered before the
		// dispatcher is given the set.
		ServiceLocator.setup(URIResolvers.class);
		URIResolvers resolvers = ServiceLocator.acquire(URIResolvers.class);
		resolvers.registerResolver(new FileResolver(root));
		URIDispatcher d = new URIDispatcher();
		d.setResolvers(resolvers);

		// A path with no file behind it gives -1.
		assertEquals(-1, d.canDispatch(request("GET", "docs/b.txt", null)));
		try {
			// A folder path without a trailing slash is not served but redirected to the same path
			// with the slash added.
			d.canDispatch(request("GET", "docs", null));
			fail();
		} catch (WebException e) {
			assertEquals("docs/", e.redirectLocation());
		}
		HttpResource file = d.dispatch(request("GET", "docs/a.txt", null));
		// ETags.handle wraps the dispatched resource in an entity with headers for this request.
		Entity sent = ETags.handle(request("GET", "docs/a.txt", null), file);
		assertEquals("hello", StreamCopy.string(sent.body()));
		// The body is read and closed before the headers are checked.
		sent.close();
		// The type follows the .txt extension, and the length is the five bytes written.
		assertEquals("text/plain 5", sent.headers().header("Content-Type").value() + " " + sent.headers().header("Content-Length").value());
		String etag = sent.headers().header("ETag").value();
		HttpResource unchanged = d.dispatch(request("GET", "docs/a.txt", null));
		// The weak form W/ of the tag still matches for GET, and the 304 is reported in
		// X-APEX-STATUS-CODE rather than thrown.
		assertEquals("304", ETags.handle(request("GET", "docs/a.txt", "W/" + etag), unchanged).headers().header("X-APEX-STATUS-CODE").value());
		// a file whose body is not sent is not left open
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// Each entry of /proc/self/fd, which Linux provides, links to something this process
			// holds open; canonical paths are compared so that a link to the file would fail the
			// test.
			assertNotEquals(fd.getCanonicalPath(), new File(root, "docs/a.txt").getCanonicalPath());
		}
		try {
			// For PUT, an If-None-Match list that holds the current tag fails the precondition
			// instead of giving 304.
			ETags.handle(request("PUT", "docs/a.txt", "\"x\", " + etag), file);
			fail();
		} catch (WebException e) {
			assertEquals(HttpStatusCode.PRECONDITION_FAILED, e.statusCode());
		}
	}

	private static RequestEntity request(String method, String path, String ifNoneMatch) {
		// The proxy answers method, path and headers, and every other method returns null.
		return (RequestEntity) Proxy.newProxyInstance(RequestEntity.class.getClassLoader(), new Class<?>[] { RequestEntity.class },
				(proxy, m, args) -> m.getName().equals("method") ? method : m.getName().equals("path") ? path
						: m.getName().equals("headers") ? Entities.headers("If-None-Match", ifNoneMatch) : null);
	}
}
