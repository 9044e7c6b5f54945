// Stand-in database: the SQL functions it adds to H2 (created by standin-seed.sql).
package standin.db;

import standin.db.pkg.Framework;

public final class Functions {
	private Functions() {
	}

	/** v(item): an item of the framework's session state, as the PL/SQL function v gives it. */
	public static String v(String item) {
		Session s = Session.current();
		return s == null ? null : s.pkg(Framework.class).v(item);
	}

	/** sys_context('USERENV', parameter): the session user or schema. */
	public static String sysContext(String namespace, String parameter) {
		Session s = Session.current();
		if (s == null || !"USERENV".equalsIgnoreCase(namespace) || parameter == null) {
			return null;
		}
		switch (parameter.toUpperCase()) {
		case "SESSION_USER":
		case "CURRENT_USER":
		case "CURRENT_SCHEMA":
			return s.user();
		}
		// Other USERENV parameters give null here, though the database answers many more.
		return null;
	}
}
