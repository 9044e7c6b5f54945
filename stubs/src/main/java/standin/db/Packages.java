// Stand-in database: the PL/SQL packages and procedures it defines, and its data dictionary.
package standin.db;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.db.pkg.ApexCollection;
import standin.db.pkg.ApexUtil;
import standin.db.pkg.DbmsSession;
import standin.db.pkg.Framework;
import standin.db.pkg.GetFile;
import standin.db.pkg.Htf;
import standin.db.pkg.Htp;
import standin.db.pkg.LogRequest;
import standin.db.pkg.Owa;
import standin.db.pkg.OwaUtil;
import standin.db.pkg.Samples;
import standin.db.pkg.ShowCollections;
import standin.db.pkg.ValidateRequest;
import standin.db.pkg.WpgDocload;
import standin.db.pkg.WwvFlow;
import standin.db.pkg.WwvFlowApi;
import standin.db.pkg.WwvFlowUtilities;

/**
 * The registry of PL/SQL packages. To add one:
 * <ol>
 * <li>Write one class per package in standin.db.pkg, extending {@link Pkg}, with a public no-argument
 * constructor. Its fields are the package state of one session; the session reset
 * (dbms_session.modify_package_state) drops it. {@code session.pkg(Other.class)} reaches the state
 * of another package, {@code session.h2()} the session's connection for the package's own SQL.</li>
 * <li>Make each procedure or function a public method annotated {@link Pkg.Plsql} with its PL/SQL
 * parameter list, one declaration per Java parameter in order: {@code name [in|out|in out] type
 * [default expression]}. Types and Java types: varchar2 String, number BigDecimal (or Integer, Long),
 * boolean Boolean, date Timestamp, blob Blob, clob Clob, a PL/SQL table such as owa.vc_arr String[];
 * OUT and IN OUT are {@link Pkg.Ref} holders. A function gives its PL/SQL return type in
 * {@code returns}. Methods of one name are overloads. Defaults are PL/SQL expressions: a literal,
 * null, or a call such as owa.empty_vc_arr.</li>
 * <li>Add the class to the list below: owner (schema), package name, and whether a public synonym
 * makes it reachable from every schema. A class of a schema's standalone procedures and functions
 * is added with a null package name; each of its methods is then an object of its own.</li>
 * <li>Tables, views and seed rows go into stubs/src/main/resources/standin-seed.sql, which also
 * creates the users (with their passwords) and their schemas.</li>
 * </ol>
 * The data dictionary (SYS.ALL_PROCEDURES, ALL_ARGUMENTS, ALL_SYNONYMS) is filled from this list
 * when a database is created, so a procedure resolves, and its arguments are listed, exactly when a
 * class here defines it.
 */
public final class Packages {
	private static final Map<String, Unit> UNITS = new LinkedHashMap<String, Unit>();
	private static final Map<String, Unit> PUBLIC = new LinkedHashMap<String, Unit>();

	static {
		add("SYS", "OWA", Owa.class, true);
		add("SYS", "HTP", Htp.class, true);
		add("SYS", "HTF", Htf.class, true);
		add("SYS", "OWA_UTIL", OwaUtil.class, true);
		add("SYS", "WPG_DOCLOAD", WpgDocload.class, true);
		add("SYS", "DBMS_SESSION", DbmsSession.class, true);
		add("APEX", null, Framework.class, true);
		add("APEX", "WWV_FLOW_API", WwvFlowApi.class, true);
		add("APEX", "WWV_FLOW_UTILITIES", WwvFlowUtilities.class, true);
		add("SCOTT", null, Samples.class, false);
		add("APEX", "APEX_UTIL", ApexUtil.class, true);
		add("APEX", "APEX_COLLECTION", ApexCollection.class, true);
		add("APEX", "WWV_FLOW", WwvFlow.class, true);
		add("SCOTT", null, GetFile.class, false);
		add("SCOTT", null, ValidateRequest.class, false);
		add("SCOTT", null, LogRequest.class, false);
		add("SCOTT", null, ShowCollections.class, false);
	}

	private Packages() {
	}

	/** A package, or a standalone procedure or function. */
	static final class Unit {
		final String owner, name;
		final boolean isPackage;
		final Map<String, List<Routine>> routines = new LinkedHashMap<String, List<Routine>>();

		Unit(String owner, String name, boolean isPackage) {
			this.owner = owner;
			this.name = name;
			this.isPackage = isPackage;
		}
	}

	/** A procedure or function: one Java method. */
	static final class Routine {
		final Class<? extends Pkg> cls;
		final Method method;
		final Param[] params;
		final String returns;

		Routine(Class<? extends Pkg> cls, Method method, Pkg.Plsql plsql) {
			this.cls = cls;
			this.method = method;
			this.returns = plsql.returns();
			String[] decls = plsql.value().trim().isEmpty() ? new String[0] : plsql.value().split(",(?=(?:[^']*'[^']*')*[^']*$)");
			params = new Param[decls.length];
			for (int i = 0; i < decls.length; i++) {
				params[i] = new Param(decls[i]);
			}
			if (params.length != method.getParameterCount()) {
				throw new IllegalStateException(method + ": " + params.length + " PL/SQL parameters declared");
			}
		}

		int index(String name) {
			for (int i = 0; i < params.length; i++) {
				if (params[i].name.equals(name)) {
					return i;
				}
			}
			return -1;
		}
	}

	/** A parameter declaration: name [in|out|in out] type [default expression]. */
	static final class Param {
		private static final Pattern DECL = Pattern.compile("\\s*(\\w+)\\s+(?:(in\\s+out|in|out)\\s+)?([\\w.$#]+)(?:\\s*\\(\\s*\\d+\\s*\\))?(?:\\s+(?:default|:=)\\s+(.+?))?\\s*",
				Pattern.CASE_INSENSITIVE);
		final String name, type, def;
		final boolean in, out;

		Param(String decl) {
			Matcher m = DECL.matcher(decl);
			if (!m.matches()) {
				throw new IllegalArgumentException("Not a parameter declaration: " + decl);
			}
			name = m.group(1).toUpperCase();
			String mode = m.group(2) == null ? "IN" : m.group(2).toUpperCase().replaceAll("\\s+", " ");
			in = mode.startsWith("IN");
			out = mode.endsWith("OUT");
			type = m.group(3).toUpperCase();
			def = m.group(4);
		}
	}

	private static void add(String owner, String name, Class<? extends Pkg> cls, boolean publicSynonym) {
		Method[] methods = cls.getMethods();
		Arrays.sort(methods, (a, b) -> a.toString().compareTo(b.toString()));
		for (Method m : methods) {
			Pkg.Plsql plsql = m.getAnnotation(Pkg.Plsql.class);
			if (plsql != null) {
				String routine = m.getName().toUpperCase();
				String object = name != null ? name : routine;
				Unit unit = UNITS.computeIfAbsent(owner + "." + object, k -> new Unit(owner, object, name != null));
				unit.routines.computeIfAbsent(routine, k -> new ArrayList<Routine>()).add(new Routine(cls, m, plsql));
				if (publicSynonym) {
					PUBLIC.put(object, unit);
				}
			}
		}
	}

	/**
	 * Resolves a name as PL/SQL does in the user's schema: proc, pkg.proc or schema.proc, and
	 * schema.pkg.proc, where pkg and proc may also be public synonyms.
	 *
	 * @return the overloads of the routine, or null if the name is not declared
	 */
	static List<Routine> resolve(String user, List<String> path) {
		// No grants are checked, so any routine found here can be called, while the database also
		// requires EXECUTE on a unit of another owner. Private synonyms are not looked up, though
		// the database resolves them.
		String a = path.get(0), b = path.size() > 1 ? path.get(1) : null;
		Unit unit;
		switch (path.size()) {
		case 1:
			unit = UNITS.containsKey(user + "." + a) ? UNITS.get(user + "." + a) : PUBLIC.get(a);
			return unit == null || unit.isPackage ? null : unit.routines.get(a);
		case 2:
			unit = UNITS.containsKey(user + "." + a) ? UNITS.get(user + "." + a) : PUBLIC.get(a);
			if (unit != null && unit.isPackage) {
				return unit.routines.get(b);
			}
			unit = UNITS.get(a + "." + b);
			return unit == null || unit.isPackage ? null : unit.routines.get(b);
		case 3:
			unit = UNITS.get(a + "." + b);
			return unit == null || !unit.isPackage ? null : unit.routines.get(path.get(2));
		}
		return null;
	}

	/** Fills the data dictionary of a new database. */
	static void fill(Connection sys) throws SQLException {
		// These tables hold every unit for every user. The database's ALL_ views show only the
		// objects the current user may reach.
		try (PreparedStatement procs = sys.prepareStatement("INSERT INTO SYS.ALL_PROCEDURES (OWNER, OBJECT_NAME, PROCEDURE_NAME, OBJECT_TYPE, OVERLOAD, SUBPROGRAM_ID) VALUES (?, ?, ?, ?, ?, ?)");
				PreparedStatement args = sys.prepareStatement("INSERT INTO SYS.ALL_ARGUMENTS (OWNER, OBJECT_NAME, PACKAGE_NAME, OVERLOAD, SUBPROGRAM_ID, ARGUMENT_NAME, POSITION, SEQUENCE, "
						+ "DATA_LEVEL, DATA_TYPE, DEFAULTED, IN_OUT, TYPE_NAME, TYPE_SUBNAME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?)");
				PreparedStatement synonyms = sys.prepareStatement("INSERT INTO SYS.ALL_SYNONYMS (OWNER, SYNONYM_NAME, TABLE_OWNER, TABLE_NAME) VALUES ('PUBLIC', ?, ?, ?)")) {
			for (Unit unit : UNITS.values()) {
				if (unit.isPackage) {
					row(procs, unit.owner, unit.name, null, "PACKAGE", null, 0);
				}
				int subprogram = 0;
				for (Map.Entry<String, List<Routine>> routine : unit.routines.entrySet()) {
					List<Routine> overloads = routine.getValue();
					for (int o = 0; o < overloads.size(); o++) {
						Routine r = overloads.get(o);
						String overload = overloads.size() > 1 ? String.valueOf(o + 1) : null;
						String pkg = unit.isPackage ? unit.name : null;
						row(procs, unit.owner, unit.name, pkg == null ? null : routine.getKey(), pkg != null ? "PACKAGE" : r.returns.isEmpty() ? "PROCEDURE" : "FUNCTION",
								overload, ++subprogram);
						if (!r.returns.isEmpty()) {
							row(args, unit.owner, routine.getKey(), pkg, overload, subprogram, null, 0, 1, dataType(r.returns), "N", "OUT", null, null);
						}
						for (int i = 0; i < r.params.length; i++) {
							Param p = r.params[i];
							boolean table = dataType(p.type).equals("PL/SQL TABLE");
							row(args, unit.owner, routine.getKey(), pkg, overload, subprogram, p.name, i + 1, i + 1 + (r.returns.isEmpty() ? 0 : 1), dataType(p.type),
									p.def != null ? "Y" : "N", p.in && p.out ? "IN/OUT" : p.out ? "OUT" : "IN", table ? p.type.replaceFirst("\\..*", "") : null,
									table && p.type.contains(".") ? p.type.substring(p.type.indexOf('.') + 1) : null);
						}
					}
				}
			}
			for (Map.Entry<String, Unit> synonym : PUBLIC.entrySet()) {
				row(synonyms, synonym.getKey(), synonym.getValue().owner, synonym.getValue().name);
			}
		}
	}

	private static void row(PreparedStatement insert, Object... values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			insert.setObject(i + 1, values[i]);
		}
		insert.executeUpdate();
	}

	private static final String[] TYPES = { "VARCHAR2", "VARCHAR2", "VARCHAR", "VARCHAR2", "CHAR", "CHAR", "NUMBER", "NUMBER", "INTEGER", "NUMBER",
			"BINARY_INTEGER", "BINARY_INTEGER", "PLS_INTEGER", "BINARY_INTEGER", "BOOLEAN", "PL/SQL BOOLEAN", "DATE", "DATE", "TIMESTAMP", "TIMESTAMP", "BLOB",
			"BLOB", "CLOB", "CLOB" };

	/** @return the dictionary's DATA_TYPE of a PL/SQL type; other types are PL/SQL tables */
	private static String dataType(String type) {
		for (int i = 0; i < TYPES.length; i += 2) {
			if (TYPES[i].equals(type)) {
				return TYPES[i + 1];
			}
		}
		return "PL/SQL TABLE";
	}
}
