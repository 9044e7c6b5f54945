// Stand-in for the database server: one in-memory H2 database (Oracle mode) per SID in this JVM.
package standin.db;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.h2.tools.RunScript;

/**
 * Created on first connection: the seed script runs as SYS, whose password is random so that
 * nobody else logs on as SYS, then the data dictionary is filled from {@link Packages}.
 */
final class Database {
	private static final Map<String, Database> DATABASES = new HashMap<String, Database>();

	private final String h2Url;
	/** Keeps the database open and fills the dictionary. */
	private final Connection sys;

	static synchronized Database get(String name) throws SQLException {
		Database db = DATABASES.get(name);
		if (db == null) {
			db = new Database(name);
			DATABASES.put(name, db);
		}
		return db;
	}

	private Database(String name) throws SQLException {
		h2Url = "jdbc:h2:mem:standin_" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
		sys = open("SYS", UUID.randomUUID().toString());
		try (Reader seed = new InputStreamReader(Database.class.getResourceAsStream(Listener.setting("seed")), StandardCharsets.UTF_8)) {
			RunScript.execute(sys, seed);
		} catch (java.io.IOException e) {
			throw new SQLException(e);
		}
		Packages.fill(sys);
	}

	private Connection open(String user, String password) throws SQLException {
		Properties info = new Properties();
		info.setProperty("user", user);
		info.setProperty("password", password);
		return org.h2.Driver.load().connect(h2Url, info);
	}

	/** Logs a user on: a session in the user's schema, looking next in PUBLIC and SYS. */
	Connection connect(String user, String password, String url) throws SQLException {
		// SYS is always refused here, while the database lets SYS log on as SYSDBA.
		if (user == null || user.isEmpty() || password == null || password.isEmpty() || user.equalsIgnoreCase("SYS")) {
			throw Ora.error(1017, "wrong user name or password");
		}
		Connection h2;
		try {
			h2 = open(user, password);
		} catch (SQLException e) {
			if (e.getErrorCode() == 28000) {
				throw Ora.error(1017, "wrong user name or password");
			}
			throw e;
		}
		String schema = user.toUpperCase();
		try (Statement stmt = h2.createStatement();
				PreparedStatement query = h2.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?")) {
			query.setString(1, schema);
			ResultSet rs = query.executeQuery();
			rs.next();
			if (rs.getInt(1) > 0) {
				stmt.execute("SET SCHEMA \"" + schema + "\"");
				stmt.execute("SET SCHEMA_SEARCH_PATH \"" + schema + "\", PUBLIC, SYS");
			} else {
				stmt.execute("SET SCHEMA_SEARCH_PATH PUBLIC, SYS");
			}
		}
		return new Session(h2, schema, url).connection();
	}
}
