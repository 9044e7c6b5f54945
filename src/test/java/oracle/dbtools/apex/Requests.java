package oracle.dbtools.apex;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.Callable;

import oracle.dbtools.rt.web.WebApp;

/**
 * What the gateway's tests need beyond WebApp: a configuration written by hand before the start,
 * multipart forms, requests with headers, the stand-in's tables, the trace printed.
 */
final class Requests {
	/**
	 * One client serves every test.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	/** Starts the web application with apex-config.xml holding the stand-in's settings and these. */
	static WebApp start(String... settings) throws Exception {
		File folder = Files.createTempDirectory("apex-config").toFile();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<properties>\n");
		// The settings come as key and value pairs, which is why i steps by 2.
		String[] all = WebApp.settings(settings);
		for (int i = 0; i < all.length; i += 2) {
			// Keys and values are written as given, with no XML escaping.
			xml.append("<entry key=\"").append(all[i]).append("\">").append(all[i + 1]).append("</entry>\n");
		}
		Files.write(new File(folder, "apex-config.xml").toPath(), xml.append("</properties>\n").toString().getBytes(UTF_8));
		return new WebApp(folder);
	}

	/** Posts a multipart form of name, value pairs; a value that is a Map.Entry is a file: its name and content. */
	static HttpResponse<String> multipart(WebApp app, String path, Object... parts) throws Exception {
		// The boundary must not occur in any part's content.
		String boundary = "gateway-test-boundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i += 2) {
			// Each part is a boundary line, its headers, a blank line, the content and a CRLF. For
			// example: "--b\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\nx\r\n".
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"").getBytes(UTF_8));
			if (parts[i + 1] instanceof Map.Entry) {
				Map.Entry<?, ?> file = (Map.Entry<?, ?>) parts[i + 1];
				body.write(("; filename=\"" + file.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
				body.write((byte[]) file.getValue());
			} else {
				body.write(("\r\n\r\n" + parts[i + 1]).getBytes(UTF_8));
			}
			body.write("\r\n".getBytes(UTF_8));
		}
		// A closing boundary ends with "--".
		body.write(("--" + boundary + "--\r\n").getBytes(UTF_8));
		return send(HttpRequest.newBuilder(app.uri(path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}

	static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** @return a connection as scott to the web application's database stand-in */
	static Connection database(WebApp app) throws Exception {
		// The class is loaded through the application's loader, and connect is static, hence the
		// null target.
		return (Connection) app.classLoader().loadClass("standin.db.Listener").getMethod("connect", String.class, String.class, String.class)
				.invoke(null, "jdbc:oracle:thin:@localhost:1521:XE", "scott", "tiger");
	}

	/** @return what the call printed on standard output, where the gateway prints its trace */
	static String printed(Callable<?> call) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is flushed at once and restored in finally, even when the call throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			call.call();
		} finally {
			System.setOut(out);
		}
		// The bytes are decoded with the charset they were printed in.
		return printed.toString("UTF-8");
	}
}
