// Stand-in for the database's listener: checks a connect string against standin-db.properties and
// opens a session in this JVM; no socket is ever opened.
package standin.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts jdbc:oracle:thin: URLs of the forms [user/password]@host:port:SID, @//host[:port]/service,
 * @host[:port]/service, @(DESCRIPTION=...) and @alias (looked up in tnsnames.ora of the folder named
 * by the system property oracle.net.tns_admin or TNS_ADMIN). The settings file names the host names
 * of this machine, the port and the SIDs and services answered to; anything else is refused with
 * the database's error text.
 */
public final class Listener {
	private static final Properties SETTINGS = new Properties();
	static {
		try (InputStream in = Listener.class.getResourceAsStream("/standin-db.properties")) {
			SETTINGS.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
	private static final Pattern SID = Pattern.compile("([^:/]+):(\\d+):(\\w+)");
	private static final Pattern SERVICE = Pattern.compile("(?://)?([^:/]+)(?::(\\d+))?/([\\w.$#]+)");

	private Listener() {
	}

	static String setting(String key) {
		return SETTINGS.getProperty(key, "").trim();
	}

	private static List<String> list(String key) {
		return Arrays.asList(setting(key).toUpperCase().split("\\s*,\\s*"));
	}

	public static Connection connect(String url, String user, String password) throws SQLException {
		if (url == null || !url.startsWith("jdbc:oracle:thin:") || url.indexOf('@') < 0) {
			throw new SQLException("Error 17067: not a database URL: " + url, "99999", 17067);
		}
		String credentials = url.substring("jdbc:oracle:thin:".length(), url.indexOf('@'));
		if (!credentials.isEmpty()) {
			user = credentials.substring(0, credentials.indexOf('/') < 0 ? credentials.length() : credentials.indexOf('/'));
			password = credentials.indexOf('/') < 0 ? password : credentials.substring(credentials.indexOf('/') + 1);
		}
		String address = url.substring(url.indexOf('@') + 1).trim();
		String host, port, sid = null, service = null;
		Matcher m;
		if ((m = SID.matcher(address)).matches()) {
			host = m.group(1);
			port = m.group(2);
			sid = m.group(3);
		} else if ((m = SERVICE.matcher(address)).matches()) {
			host = m.group(1);
			port = m.group(2) == null ? "1521" : m.group(2);
			service = m.group(3);
		} else {
			String descriptor = address.startsWith("(") ? address : tnsEntry(address);
			// Only the first HOST, PORT, SID and SERVICE_NAME of a descriptor count here. The
			// driver tries each ADDRESS of an address list in turn.
			host = part(descriptor, "HOST");
			port = part(descriptor, "PORT");
			sid = part(descriptor, "SID");
			service = part(descriptor, "SERVICE_NAME");
		}
		if (host == null || !list("hosts").contains(host.toUpperCase()) || !setting("port").equals(port)) {
			throw new SQLException("Error 17002: no database answers at " + host + ":" + port, "08006", 17002);
		}
		if (sid != null && !list("sids").contains(sid.toUpperCase())) {
			throw new SQLException("ORA-12505: no database with the SID " + sid + " at this address", "66000", 12505);
		}
		if (service != null && !list("services").contains(service.toUpperCase())) {
			throw new SQLException("ORA-12514: no database with the service " + service + " at this address", "66000", 12514);
		}
		if (sid == null && service == null) {
			throw new SQLException("Error 17067: the URL names no SID or service: " + url, "99999", 17067);
		}
		return Database.get((sid != null ? sid : service).toUpperCase()).connect(user, password, url);
	}

	private static String part(String descriptor, String name) {
		Matcher m = Pattern.compile("\\(\\s*" + name + "\\s*=\\s*([^)\\s]+)\\s*\\)", Pattern.CASE_INSENSITIVE).matcher(descriptor);
		return m.find() ? m.group(1) : null;
	}

	/** @return the descriptor of a tnsnames.ora alias */
	private static String tnsEntry(String alias) throws SQLException {
		String dir = System.getProperty("oracle.net.tns_admin", System.getenv("TNS_ADMIN"));
		try {
			String names = dir == null ? "" : new String(Files.readAllBytes(new File(dir, "tnsnames.ora").toPath()));
			Matcher m = Pattern.compile("(?im)^\\s*" + Pattern.quote(alias) + "(\\.[\\w.]+)?\\s*=").matcher(names);
			if (m.find()) {
				int depth = 0, i = names.indexOf('(', m.end());
				for (int start = i; i >= 0 && i < names.length(); i++) {
					depth += names.charAt(i) == '(' ? 1 : names.charAt(i) == ')' ? -1 : 0;
					if (depth == 0) {
						return names.substring(start, i + 1);
					}
				}
			}
		} catch (IOException e) {
			// no names file: the alias is unknown
		}
		throw new SQLException("ORA-12154: no address for the name " + alias, "66000", 12154);
	}
}
