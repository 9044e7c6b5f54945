// Stand-in database: a small PL/SQL interpreter, for just the block forms that the project sends.
package standin.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Parses a block once, when it is prepared, into closures that run at each execute. Knows:
 * [declare v type [:= expr]; ...] begin ... [exception when others then ...] end; nested blocks;
 * calls with positional and named (=>) arguments; assignments to binds (?, :NAME) and variables;
 * if / elsif / else; null; commit; rollback; DML (insert, update, delete, merge, select into) run
 * on H2 with binds and variables as parameters, with RETURNING ... INTO; expressions with literals,
 * ||, + - * /, comparisons, is [not] null, and, or, not; the functions nvl, upper, lower, to_char,
 * sqlerrm, sqlcode, sysdate and raise_application_error, and other SQL functions that H2 knows;
 * and the routines of {@link Packages}.
 * Values are String (never empty: '' is null), BigDecimal, Boolean, Timestamp, BLOB, CLOB and
 * String[] (a PL/SQL table).
 */
final class Plsql {
	interface Exec {
		void run(Frame f) throws SQLException;
	}

	interface Expr {
		Object eval(Frame f) throws SQLException;
	}

	/** The state of one execution: binds by position, variables, the exception being handled. */
	static final class Frame {
		final Session s;
		final Object[] binds;
		/**
		 * One map holds the variables of every block of the execution. A nested block that
		 * declares a name already used outside overwrites the outer value, and the outer value
		 * stays overwritten after the inner block ends; PL/SQL scopes the inner declaration to the
		 * inner block.
		 */
		final Map<String, Object> vars = new HashMap<String, Object>();
		SQLException error;

		Frame(Session s, Object[] binds) {
			this.s = s;
			this.binds = binds;
		}
	}

	/** A bind or variable: what an OUT argument, := or INTO can assign. */
	static final class Target implements Expr {
		final int slot;
		final String var;

		Target(int slot, String var) {
			this.slot = slot;
			this.var = var;
		}

		@Override
		public Object eval(Frame f) {
			return slot > 0 ? f.binds[slot] : f.vars.get(var);
		}

		void set(Frame f, Object value) {
			if (slot > 0) {
				f.binds[slot] = value;
			} else {
				f.vars.put(var, value);
			}
		}
	}

	private static final class Tok {
		final char kind; // I identifier, N number, S string, B bind, O operator, E end
		final String text;
		final int start, end, slot;

		Tok(char kind, String text, int start, int end, int slot) {
			this.kind = kind;
			this.text = text;
			this.start = start;
			this.end = end;
			this.slot = slot;
		}
	}

	private static final class Arg {
		final String name;
		final Expr expr;

		Arg(String name, Expr expr) {
			this.name = name;
			this.expr = expr;
		}
	}

	private final Session s;
	private final String src;
	private final List<Tok> t = new ArrayList<Tok>();
	private final Map<String, Integer> names = new LinkedHashMap<String, Integer>();
	private final Set<String> vars = new HashSet<String>();
	private int binds, p;

	Plsql(Session s, String src) throws SQLException {
		this.s = s;
		this.src = src;
		tokenize();
	}

	/** @return the number of bind positions */
	int binds() {
		return binds;
	}

	/** @return the bind position of each :NAME */
	Map<String, Integer> names() {
		return names;
	}

	private void tokenize() throws SQLException {
		int i = 0, n = src.length();
		while (i < n) {
			char c = src.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
			} else if (src.startsWith("--", i)) {
				i = src.indexOf('\n', i) < 0 ? n : src.indexOf('\n', i);
			} else if (src.startsWith("/*", i)) {
				i = src.indexOf("*/", i + 2) < 0 ? n : src.indexOf("*/", i + 2) + 2;
			} else if (Character.isLetter(c)) {
				while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || "_$#".indexOf(src.charAt(i)) >= 0)) {
					i++;
				}
				t.add(new Tok('I', src.substring(start, i).toUpperCase(), start, i, 0));
			} else if (c == '"') {
				i = src.indexOf('"', i + 1);
				if (i < 0) {
					throw syntax(start, "\"");
				}
				t.add(new Tok('I', src.substring(start + 1, i++), start, i, 0));
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1)))) {
				while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) {
					i++;
				}
				t.add(new Tok('N', src.substring(start, i), start, i, 0));
			} else if (c == '\'') {
				StringBuilder b = new StringBuilder();
				for (i++;; i++) {
					if (i >= n) {
						throw syntax(start, "'");
					} else if (src.charAt(i) == '\'' && i + 1 < n && src.charAt(i + 1) == '\'') {
						b.append('\'');
						i++;
					} else if (src.charAt(i) == '\'') {
						break;
					} else {
						b.append(src.charAt(i));
					}
				}
				t.add(new Tok('S', b.toString(), start, ++i, 0));
			} else if (c == '?') {
				t.add(new Tok('B', "?", start, ++i, ++binds));
			} else if (c == ':' && i + 1 < n && Character.isLetter(src.charAt(i + 1))) {
				for (i++; i < n && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_'); i++) {
				}
				String name = src.substring(start + 1, i).toUpperCase();
				if (!names.containsKey(name)) {
					names.put(name, ++binds);
				}
				t.add(new Tok('B', ":" + name, start, i, names.get(name)));
			} else {
				String two = src.substring(i, Math.min(n, i + 2));
				String op = Arrays.asList(":=", "=>", "||", "<>", "!=", "<=", ">=").contains(two) ? two : String.valueOf(c);
				if ("();,.=<>+-*/%".indexOf(op.charAt(0)) < 0 && op.length() == 1) {
					throw syntax(start, op);
				}
				i += op.length();
				t.add(new Tok('O', op, start, i, 0));
			}
		}
		t.add(new Tok('E', "end-of-file", n, n, 0));
	}

	// ---- errors

	private int line(int at) {
		int line = 1;
		for (int i = 0; i < at && i < src.length(); i++) {
			line += src.charAt(i) == '\n' ? 1 : 0;
		}
		return line;
	}

	private int column(int at) {
		return at - src.lastIndexOf('\n', Math.max(0, at - 1));
	}

	private SQLException syntax(int at, String symbol) {
		return Ora.pls(103, "unexpected \"" + symbol + "\"", line(at), column(at));
	}

	private SQLException pls(Tok at, int code, String text) {
		return Ora.pls(code, text, line(at.start), column(at.start));
	}

	// ---- tokens

	private boolean is(String op) {
		return t.get(p).kind == 'O' && t.get(p).text.equals(op);
	}

	private boolean isKw(String kw) {
		return t.get(p).kind == 'I' && t.get(p).text.equals(kw);
	}

	private boolean accept(String op) {
		if (is(op)) {
			p++;
			return true;
		}
		return false;
	}

	private boolean acceptKw(String kw) {
		if (isKw(kw)) {
			p++;
			return true;
		}
		return false;
	}

	private void expect(String op) throws SQLException {
		if (!accept(op)) {
			throw syntax(t.get(p).start, t.get(p).text);
		}
	}

	private void expectKw(String kw) throws SQLException {
		if (!acceptKw(kw)) {
			throw syntax(t.get(p).start, t.get(p).text);
		}
	}

	private String ident() throws SQLException {
		if (t.get(p).kind != 'I') {
			throw syntax(t.get(p).start, t.get(p).text);
		}
		return t.get(p++).text;
	}

	// ---- statements

	/** Parses the whole text as one block. */
	Exec block() throws SQLException {
		Exec block = parseBlock();
		if (t.get(p).kind != 'E') {
			throw syntax(t.get(p).start, t.get(p).text);
		}
		return block;
	}

	/** Parses the whole text as one expression (a parameter's default). */
	Expr expression() throws SQLException {
		return expr();
	}

	private Exec parseBlock() throws SQLException {
		final List<String> declared = new ArrayList<String>();
		final List<Expr> inits = new ArrayList<Expr>();
		if (acceptKw("DECLARE")) {
			while (!isKw("BEGIN")) {
				String name = ident();
				vars.add(name);
				// The declared type is skipped and never checked, so a variable holds whatever
				// value is assigned to it; PL/SQL converts the value to the declared type or
				// raises ORA-06502.
				while (!is(";") && !is(":=") && !isKw("DEFAULT") && t.get(p).kind != 'E') {
					p++; // the type
				}
				declared.add(name);
				inits.add(accept(":=") || acceptKw("DEFAULT") ? expr() : null);
				expect(";");
			}
		}
		expectKw("BEGIN");
		final List<Exec> body = statements("EXCEPTION", "END");
		List<Exec> handler = null;
		// Only one WHEN OTHERS handler is parsed, and any named exception is a syntax error here.
		// PL/SQL accepts named handlers such as NO_DATA_FOUND and several WHEN clauses.
		if (acceptKw("EXCEPTION")) {
			expectKw("WHEN");
			expectKw("OTHERS");
			expectKw("THEN");
			handler = statements("END");
		}
		expectKw("END");
		if (t.get(p).kind == 'I') {
			p++; // label
		}
		expect(";");
		final List<Exec> others = handler;
		return f -> {
			for (int i = 0; i < declared.size(); i++) {
				f.vars.put(declared.get(i), inits.get(i) == null ? null : inits.get(i).eval(f));
			}
			try {
				run(body, f);
			} catch (SQLException e) {
				if (others == null) {
					throw e;
				}
				// The caught error stays in the frame after the handler ends, so a later sqlerrm
				// or sqlcode outside any handler still reports it. In PL/SQL they report no error
				// there.
				f.error = e;
				run(others, f);
			}
		};
	}

	private static void run(List<Exec> statements, Frame f) throws SQLException {
		for (Exec e : statements) {
			e.run(f);
		}
	}

	/**
	 * An empty list is accepted, so begin end; or an empty THEN branch parses here, whereas PL/SQL
	 * requires at least one statement and reports PLS-00103.
	 */
	private List<Exec> statements(String... ends) throws SQLException {
		List<Exec> list = new ArrayList<Exec>();
		while (t.get(p).kind != 'I' || !Arrays.asList(ends).contains(t.get(p).text)) {
			if (t.get(p).kind == 'E') {
				throw syntax(t.get(p).start, t.get(p).text);
			}
			list.add(statement());
		}
		return list;
	}

	private Exec statement() throws SQLException {
		Tok k = t.get(p);
		switch (k.kind == 'I' ? k.text : "") {
		case "DECLARE":
		case "BEGIN":
			return parseBlock();
		case "IF":
			return ifStatement();
		case "NULL":
			p++;
			expect(";");
			return f -> {
			};
		case "COMMIT":
			p++;
			expect(";");
			return f -> f.s.h2().commit();
		case "ROLLBACK":
			p++;
			expect(";");
			return f -> f.s.h2().rollback();
		case "INSERT":
		case "UPDATE":
		case "DELETE":
		case "MERGE":
		case "SELECT":
			return dml();
		}
		Expr e = primary();
		if (accept(":=")) {
			if (!(e instanceof Target)) {
				throw pls(k, 363, "'" + k.text + "' cannot be assigned to");
			}
			Target target = (Target) e;
			Expr value = expr();
			expect(";");
			return f -> target.set(f, value.eval(f));
		}
		expect(";");
		return f -> e.eval(f);
	}

	private Exec ifStatement() throws SQLException {
		List<Expr> conditions = new ArrayList<Expr>();
		List<List<Exec>> branches = new ArrayList<List<Exec>>();
		expectKw("IF");
		do {
			conditions.add(expr());
			expectKw("THEN");
			branches.add(statements("ELSIF", "ELSE", "END"));
		} while (acceptKw("ELSIF"));
		List<Exec> otherwise = acceptKw("ELSE") ? statements("END") : new ArrayList<Exec>();
		expectKw("END");
		expectKw("IF");
		expect(";");
		return f -> {
			for (int i = 0; i < conditions.size(); i++) {
				if (Boolean.TRUE.equals(conditions.get(i).eval(f))) {
					run(branches.get(i), f);
					return;
				}
			}
			run(otherwise, f);
		};
	}

	/** A SQL statement: binds and variables become parameters; INTO and RETURNING are taken out. */
	private Exec dml() throws SQLException {
		final boolean select = isKw("SELECT");
		StringBuilder sql = new StringBuilder();
		List<Expr> params = new ArrayList<Expr>();
		List<Target> into = new ArrayList<Target>();
		List<String> returning = new ArrayList<String>();
		int depth = 0, from = t.get(p).start;
		while (depth > 0 || !is(";")) {
			Tok k = t.get(p);
			if (k.kind == 'E') {
				throw syntax(k.start, k.text);
			}
			depth += is("(") ? 1 : is(")") ? -1 : 0;
			boolean returns = !select && (isKw("RETURNING") || isKw("RETURN"));
			if (depth == 0 && (returns || (select && isKw("INTO") && into.isEmpty()))) {
				sql.append(src, from, k.start);
				p++;
				if (returns) {
					do {
						returning.add(ident());
					} while (accept(","));
					expectKw("INTO");
				}
				do {
					Tok at = t.get(p);
					Expr e = primary();
					if (!(e instanceof Target)) {
						throw pls(at, 321, "'" + at.text + "' cannot stand left of an assignment");
					}
					into.add((Target) e);
				} while (accept(","));
				from = t.get(p).start;
				continue;
			}
			boolean var = k.kind == 'I' && vars.contains(k.text) && !(p > 0 && t.get(p - 1).text.equals("."))
					&& !t.get(p + 1).text.equals("(") && !t.get(p + 1).text.equals(".");
			if (k.kind == 'B' || var) {
				sql.append(src, from, k.start).append('?');
				params.add(k.kind == 'B' ? new Target(k.slot, null) : new Target(0, k.text));
				from = k.end;
			}
			p++;
		}
		sql.append(src, from, t.get(p++).start);
		final String text = sql.toString();
		return f -> {
			try (PreparedStatement ps = returning.isEmpty() ? f.s.h2().prepareStatement(text)
					: f.s.h2().prepareStatement(text, returning.toArray(new String[0]))) {
				for (int i = 0; i < params.size(); i++) {
					Object v = params.get(i).eval(f);
					if (v instanceof Blob) {
						ps.setBytes(i + 1, ((Blob) v).getBytes(1, (int) ((Blob) v).length()));
					} else {
						ps.setObject(i + 1, v instanceof Clob ? string(v) : v);
					}
				}
				ResultSet rs;
				if (select) {
					rs = ps.executeQuery();
					if (!rs.next()) {
						throw Ora.error(1403, "the query gave no row");
					}
				} else {
					ps.executeUpdate();
					rs = returning.isEmpty() ? null : ps.getGeneratedKeys();
					if (rs != null && !rs.next()) {
						rs = null;
					}
				}
				for (int i = 0; rs != null && i < into.size(); i++) {
					into.get(i).set(f, value(rs.getObject(i + 1)));
				}
				if (select && rs.next()) {
					throw Ora.error(1422, "the query gave more than one row");
				}
			}
		};
	}

	// ---- expressions

	private Expr expr() throws SQLException {
		Expr l = and();
		while (acceptKw("OR")) {
			Expr a = l, b = and();
			l = f -> {
				// Both operands are evaluated before they are combined, here and in AND below. A
				// right operand that fails or has side effects therefore runs even when the left
				// one already decides the result; PL/SQL short-circuits.
				Object x = a.eval(f), y = b.eval(f);
				return Boolean.TRUE.equals(x) || Boolean.TRUE.equals(y) ? Boolean.TRUE : x == null || y == null ? null : Boolean.FALSE;
			};
		}
		return l;
	}

	private Expr and() throws SQLException {
		Expr l = not();
		while (acceptKw("AND")) {
			Expr a = l, b = not();
			l = f -> {
				Object x = a.eval(f), y = b.eval(f);
				return Boolean.FALSE.equals(x) || Boolean.FALSE.equals(y) ? Boolean.FALSE : x == null || y == null ? null : Boolean.TRUE;
			};
		}
		return l;
	}

	private Expr not() throws SQLException {
		if (acceptKw("NOT")) {
			Expr e = not();
			return f -> {
				Object v = e.eval(f);
				return v == null ? null : !(Boolean) v;
			};
		}
		Expr l = sum();
		if (acceptKw("IS")) {
			boolean negated = acceptKw("NOT");
			expectKw("NULL");
			return f -> (l.eval(f) == null) != negated;
		}
		for (String op : new String[] { "=", "<>", "!=", "<", ">", "<=", ">=" }) {
			if (accept(op)) {
				Expr r = sum();
				return f -> compare(l.eval(f), r.eval(f), op);
			}
		}
		return l;
	}

	private static Boolean compare(Object a, Object b, String op) throws SQLException {
		if (a == null || b == null) {
			return null;
		}
		int c;
		if (a instanceof Boolean || b instanceof Boolean) {
			c = a.equals(b) ? 0 : 1;
		} else if (a instanceof BigDecimal || b instanceof BigDecimal) {
			c = number(a).compareTo(number(b));
		} else {
			c = string(a).compareTo(string(b));
		}
		switch (op) {
		case "=":
			return c == 0;
		case "<":
			return c < 0;
		case ">":
			return c > 0;
		case "<=":
			return c <= 0;
		case ">=":
			return c >= 0;
		default:
			return c != 0;
		}
	}

	private Expr sum() throws SQLException {
		Expr l = product();
		for (;;) {
			Expr a = l;
			if (accept("||")) {
				Expr b = product();
				l = f -> value(nvl(string(a.eval(f))) + nvl(string(b.eval(f))));
			} else if (accept("+")) {
				Expr b = product();
				l = f -> arithmetic(a.eval(f), b.eval(f), '+');
			} else if (accept("-")) {
				Expr b = product();
				l = f -> arithmetic(a.eval(f), b.eval(f), '-');
			} else {
				return l;
			}
		}
	}

	private Expr product() throws SQLException {
		Expr l = unary();
		for (;;) {
			Expr a = l;
			if (accept("*")) {
				Expr b = unary();
				l = f -> arithmetic(a.eval(f), b.eval(f), '*');
			} else if (accept("/")) {
				Expr b = unary();
				l = f -> arithmetic(a.eval(f), b.eval(f), '/');
			} else {
				return l;
			}
		}
	}

	private static Object arithmetic(Object a, Object b, char op) throws SQLException {
		if (a == null || b == null) {
			return null;
		}
		BigDecimal x = number(a), y = number(b);
		switch (op) {
		case '+':
			return x.add(y);
		case '-':
			return x.subtract(y);
		case '*':
			return x.multiply(y);
		default:
			if (y.signum() == 0) {
				throw Ora.error(1476, "division by zero");
			}
			return x.divide(y, java.math.MathContext.DECIMAL128);
		}
	}

	private Expr unary() throws SQLException {
		if (accept("-")) {
			Expr e = unary();
			return f -> arithmetic(BigDecimal.ZERO, e.eval(f), '-');
		}
		return primary();
	}

	private Expr primary() throws SQLException {
		Tok k = t.get(p++);
		switch (k.kind) {
		case 'N':
			BigDecimal n = new BigDecimal(k.text);
			return f -> n;
		case 'S':
			Object text = value(k.text);
			return f -> text;
		case 'B':
			return new Target(k.slot, null);
		case 'O':
			if (k.text.equals("(")) {
				Expr e = expr();
				expect(")");
				return e;
			}
			throw syntax(k.start, k.text);
		case 'I':
			switch (k.text) {
			case "TRUE":
				return f -> Boolean.TRUE;
			case "FALSE":
				return f -> Boolean.FALSE;
			case "NULL":
				return f -> null;
			}
			List<String> path = new ArrayList<String>();
			path.add(k.text);
			while (accept(".")) {
				path.add(ident());
			}
			if (path.size() == 1 && vars.contains(k.text) && !is("(")) {
				return new Target(0, k.text);
			}
			List<Arg> args = new ArrayList<Arg>();
			if (accept("(")) {
				while (!accept(")")) {
					String name = t.get(p).kind == 'I' && t.get(p + 1).text.equals("=>") ? t.get(p).text : null;
					if (name != null) {
						p += 2;
					}
					args.add(new Arg(name, expr()));
					if (!is(")")) {
						expect(",");
					}
				}
			}
			return call(k, path, args);
		default:
			throw syntax(k.start, k.text);
		}
	}

	private Expr call(Tok at, List<String> path, List<Arg> args) throws SQLException {
		String name = String.join(".", path);
		if (path.size() == 1 || (path.size() == 2 && path.get(0).equals("STANDARD"))) {
			Expr builtin = builtin(at, path.get(path.size() - 1), args);
			if (builtin != null) {
				return builtin;
			}
		}
		List<Packages.Routine> routines = Packages.resolve(s.user(), path);
		if (routines == null && path.size() == 1) {
			Expr sql = sqlFunction(name, args);
			if (sql != null) {
				return sql;
			}
		}
		if (routines == null) {
			throw pls(at, 201, "'" + name + "' is not declared");
		}
		for (int i = 1; i < args.size(); i++) {
			if (args.get(i - 1).name != null && args.get(i).name == null) {
				throw pls(at, 312, "a positional argument after a named one");
			}
		}
		int line = line(at.start), column = column(at.start);
		return f -> invoke(f, line, column, path.get(path.size() - 1), routines, args);
	}

	private Expr builtin(Tok at, String name, List<Arg> args) throws SQLException {
		Expr a = args.size() > 0 ? args.get(0).expr : null, b = args.size() > 1 ? args.get(1).expr : null;
		switch (name + "/" + args.size()) {
		case "NVL/2":
			return f -> {
				Object v = a.eval(f);
				return v != null ? v : b.eval(f);
			};
		case "UPPER/1":
			return f -> a.eval(f) == null ? null : string(a.eval(f)).toUpperCase();
		case "LOWER/1":
			return f -> a.eval(f) == null ? null : string(a.eval(f)).toLowerCase();
		case "TO_CHAR/1":
			// A date gives Java's Timestamp text with fractional seconds, whereas PL/SQL formats
			// it by the session's NLS_DATE_FORMAT.
			return f -> string(a.eval(f));
		case "SQLERRM/0":
			return f -> f.error == null ? "ORA-0000: no error" : f.error.getMessage();
		case "SQLCODE/0":
			return f -> BigDecimal.valueOf(f.error == null ? 0 : -f.error.getErrorCode());
		case "SYSDATE/0":
			return f -> new Timestamp(System.currentTimeMillis() / 1000 * 1000);
		case "RAISE_APPLICATION_ERROR/2":
			return f -> {
				// PL/SQL accepts only error numbers from -20000 to -20999 and raises ORA-21000 for
				// any other. Here any number is taken by its absolute value, so a code of 5 gives
				// ORA-5.
				int code = number(a.eval(f)).abs().intValue();
				throw new SQLException("ORA-" + code + ": " + nvl(string(b.eval(f))) + "\nORA-06512: raised on line " + line(at.start), "72000", code);
			};
		}
		return null;
	}

	/** A SQL function that H2 knows (length, substr, round, ...), evaluated there; null if none. */
	private Expr sqlFunction(String name, List<Arg> args) {
		StringBuilder sql = new StringBuilder("select ").append(name).append('(');
		for (int i = 0; i < args.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		final String text = sql.append(')').toString();
		try (PreparedStatement ps = s.h2().prepareStatement(text)) {
			// prepared only to learn whether H2 has the function
		} catch (SQLException e) {
			return null;
		}
		return f -> {
			try (PreparedStatement ps = f.s.h2().prepareStatement(text)) {
				for (int i = 0; i < args.size(); i++) {
					Object v = args.get(i).expr.eval(f);
					ps.setObject(i + 1, v instanceof Clob ? string(v) : v);
				}
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					return value(rs.getObject(1));
				}
			}
		};
	}

	// ---- calls of package routines

	private static Object invoke(Frame f, int line, int column, String name, List<Packages.Routine> routines, List<Arg> args) throws SQLException {
		Object[] values = new Object[args.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = args.get(i).expr.eval(f);
		}
		for (Packages.Routine r : routines) {
			int[] from = new int[r.params.length];
			Object[] java = match(f, r, args, values, from);
			if (java == null) {
				continue;
			}
			Object result;
			try {
				result = r.method.invoke(f.s.pkg(r.cls), java);
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof SQLException) {
					throw (SQLException) e.getCause();
				}
				throw Ora.error(29532, "the Java code failed: " + e.getCause());
			} catch (IllegalAccessException e) {
				throw new SQLException(e);
			}
			for (int j = 0; j < r.params.length; j++) {
				if (r.params[j].out && from[j] >= 0) {
					((Target) args.get(from[j]).expr).set(f, value(((Pkg.Ref<?>) java[j]).value));
				}
			}
			return value(result);
		}
		// The argument check happens at each execute, after the arguments are evaluated and
		// earlier statements have run. PL/SQL reports PLS-00306 when the block compiles, before
		// anything runs.
		throw Ora.pls(306, "the arguments do not fit the parameters of '" + name + "'", line, column);
	}

	/** @return the Java arguments of a routine for the call's arguments, or null if they do not fit it */
	@SuppressWarnings("unchecked")
	private static Object[] match(Frame f, Packages.Routine r, List<Arg> args, Object[] values, int[] from) throws SQLException {
		Arrays.fill(from, -1);
		for (int i = 0; i < args.size(); i++) {
			int j = args.get(i).name == null ? i : r.index(args.get(i).name);
			if (j < 0 || j >= from.length || from[j] >= 0) {
				return null;
			}
			from[j] = i;
		}
		Object[] java = new Object[from.length];
		for (int j = 0; j < from.length; j++) {
			Packages.Param param = r.params[j];
			Object v;
			if (from[j] >= 0) {
				v = values[from[j]];
			} else if (param.def != null && !param.out) {
				v = new Plsql(f.s, param.def).expression().eval(f);
			} else {
				return null;
			}
			Type type = r.method.getGenericParameterTypes()[j];
			if (param.out) {
				if (from[j] < 0 || !(args.get(from[j]).expr instanceof Target)) {
					return null;
				}
				@SuppressWarnings("rawtypes")
				Pkg.Ref ref = new Pkg.Ref();
				Type held = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
				ref.value = param.in && held instanceof Class ? java(v, (Class<?>) held) : null;
				java[j] = ref;
			} else if (fits(v, (Class<?>) type)) {
				java[j] = java(v, (Class<?>) type);
			} else {
				return null;
			}
		}
		return java;
	}

	private static boolean fits(Object v, Class<?> type) {
		if (v == null) {
			return !type.isPrimitive();
		}
		return (v instanceof String[]) == type.isArray() && (v instanceof Blob) == Blob.class.isAssignableFrom(type)
				&& (v instanceof Boolean) == (type == Boolean.class || type == boolean.class);
	}

	// ---- values

	/** @return a Java value as the interpreter holds it */
	static Object value(Object v) throws SQLException {
		if (v instanceof String && ((String) v).isEmpty()) {
			return null;
		} else if (v instanceof Number && !(v instanceof BigDecimal)) {
			return new BigDecimal(v.toString());
		} else if (v instanceof Character) {
			return v.toString();
		} else if (v instanceof Blob && !(v instanceof BLOB)) {
			return new BLOB(((Blob) v).getBytes(1, (int) ((Blob) v).length()));
		} else if (v instanceof Clob && !(v instanceof CLOB)) {
			return new CLOB(string(v));
		} else if (v instanceof LocalDateTime) {
			return Timestamp.valueOf((LocalDateTime) v);
		} else if (v instanceof OffsetDateTime) {
			return Timestamp.from(((OffsetDateTime) v).toInstant());
		} else if (v instanceof java.util.Date && !(v instanceof Timestamp)) {
			return new Timestamp(((java.util.Date) v).getTime());
		}
		return v;
	}

	/** @return a value converted to a Java parameter's type */
	static Object java(Object v, Class<?> type) throws SQLException {
		if (v == null) {
			return null;
		} else if (type == String.class) {
			return string(v);
		} else if (type == BigDecimal.class) {
			return number(v);
		} else if (type == Integer.class || type == int.class) {
			return number(v).intValue();
		} else if (type == Long.class || type == long.class) {
			return number(v).longValue();
		} else if (type == Clob.class && !(v instanceof Clob)) {
			return new CLOB(string(v));
		} else if (type == Timestamp.class && v instanceof String) {
			return Timestamp.valueOf((String) v);
		}
		return v;
	}

	static String string(Object v) throws SQLException {
		if (v == null) {
			return null;
		} else if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		} else if (v instanceof Clob) {
			return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
		} else if (v instanceof String[] || v instanceof Blob) {
			throw Ora.error(6502, "the value does not fit");
		}
		return v.toString();
	}

	static BigDecimal number(Object v) throws SQLException {
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		try {
			return new BigDecimal(string(v).trim());
		} catch (NumberFormatException e) {
			throw Ora.error(6502, "the text is not a number");
		}
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
