package oracle.dbtools.rt.web;

import java.io.Closeable;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application of src/main/webapp in an embedded Jetty at /apex, as web.xml joins it, with
 * the users of src/main/jetty/realm.properties and a configuration folder of its own. Its classes
 * are loaded afresh, so each instance starts unconfigured.
 */
public final class WebApp implements Closeable {

	public final File configFolder;
	private final Server server;
	private final WebAppContext webapp;
	private final String base;
	private final HttpClient client = HttpClient.newHttpClient();

	public WebApp() throws Exception {
		// Each instance made this way gets its own new, empty temporary folder.
		this(Files.createTempDirectory("apex-config").toFile());
	}

	/** The web application with its configuration in configFolder, such as an apex-config.xml written beforehand. */
	public WebApp(File configFolder) throws Exception {
		this.configFolder = configFolder;
		// A JVM-wide property, so a WebApp made later overwrites it for every instance running in
		// the same JVM.
		System.setProperty("apex.home", configFolder.getPath());
		server = new Server();
		ServerConnector local = new ServerConnector(server);
		// Loopback only. With no port set, Jetty picks a free one when the server starts.
		local.setHost("127.0.0.1");
		server.addConnector(local);
		webapp = new WebAppContext("src/main/webapp", "/apex");
		// H2 too, so that the stand-in's in-memory database is new as well
		webapp.setExtraClasspath(location(SCListener.class) + ";" + location(org.h2.Driver.class));
		server.addBean(new HashLoginService("APEX", "src/main/jetty/realm.properties"));
		server.setHandler(webapp);
		server.start();
		// The port is known only once start() has bound the connector.
		base = "http://127.0.0.1:" + local.getLocalPort() + "/apex/";
	}

	/**
	 * The jar or class folder the class was loaded from. A class with no code source, such as one
	 * of the JDK's, gives a NullPointerException.
	 */
	private static String location(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/** Configures the application through its configuration page with the stand-in's settings. */
	public WebApp configure(String... changes) throws Exception {
		// Posted anonymously. Any status but 200 fails with the response body as the message.
		HttpResponse<String> r = send("POST", "listenerConfigure", null, settings(changes));
		if (r.statusCode() != 200)
			throw new IllegalStateException(r.body());
		return this;
	}

	/** The configuration form's fields for the stand-in database, changed or added by name, value pairs. */
	public static String[] settings(String... changes) {
		// Insertion order: a changed default keeps its place and a new name goes at the end. For
		// example, settings("apex.db.port", "1522") gives the same twelve strings with 1522 in the
		// third pair. An odd number of changes throws ArrayIndexOutOfBoundsException.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String[] all = { "apex.db.connectionType", "basic", "apex.db.hostname", "localhost", "apex.db.port", "1521",
				"apex.db.sid", "XE", "apex.db.username", "scott", "apex.db.password", "tiger" };
		for (String[] pairs : new String[][] { all, changes })
			for (int i = 0; i < pairs.length; i += 2)
				fields.put(pairs[i], pairs[i + 1]);
		List<String> form = new ArrayList<String>();
		fields.forEach((name, value) -> Collections.addAll(form, name, value));
		return form.toArray(new String[0]);
	}

	/** @return the loader of the web application's classes, the stand-in's among them */
	public ClassLoader classLoader() {
		return webapp.getClassLoader();
	}

	public URI uri(String path) {
		return URI.create(base + path);
	}

	public HttpResponse<String> get(String path) throws Exception {
		return send("GET", path, null);
	}

	/**
	 * Sends a request to path (relative to /apex/) as user of realm.properties, whose password there is
	 * its name (null: anonymous), with a form of name, value pairs.
	 */
	public HttpResponse<String> send(String method, String path, String user, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		// Only the values are URL-encoded, so the names must need no escaping. An odd-length form
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < form.length; i += 2)
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		// A body is attached whatever the method, and it is empty when there is no form.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
				.method(method, HttpRequest.BodyPublishers.ofString(body.toString()));
		if (form.length > 0)
			b.header("Content-Type", "application/x-www-form-urlencoded");
		// The Basic credentials are user:user. getBytes() uses the platform's default charset.
		if (user != null)
			b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Override
	public void close() {
		try {
			// Wrapped as unchecked so that close() declares no exception.
			server.stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
