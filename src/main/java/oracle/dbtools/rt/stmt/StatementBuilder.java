/*
 * Fluent builder for Statement: call or query picks the kind, append adds text, parameter declares
 * binds, and build declares any remaining :name binds. build returns the builder's own Statement,
 * so later builder calls still change it.
 */
package oracle.dbtools.rt.stmt;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatementBuilder {
	
	public StatementBuilder append(CharSequence text) {
		stmt.append(text);
		
		return this;
	}
	
	public Statement build() {
		stmt.undeclaredParameters();
		
		return stmt;
	}
	
	public StatementBuilder parameter(String name, Class<?> type, ParameterAccess access) {
		stmt.parameter(name, type, access);
		
		return this;
	}

	/**
	 * Each entry becomes an IN parameter typed by its value's class, or String when the value is
	 * null.
	 */
	public void parameters(Map<String, ?> parameters) {
		for (String name : parameters.keySet()) {
			Object value = parameters.get(name);
			parameter(name, value == null ? String.class : value.getClass(), ParameterAccess.IN);
		}
	}
	
	@Override
	public String toString() {
		return stmt.toString();
	}
	
	public static StatementBuilder call() {
		return new StatementBuilder(new Statement(Statement.Type.CALL));
	}
	
	public static String encode(final Statement stmt) {
		Map<String, String> vars = encodeParams(stmt);
		StatementTemplate t = new StatementTemplate(stmt.text());
		
		return t.encode(vars);
	}
	
	public static StatementBuilder query() {
		return new StatementBuilder(new Statement(Statement.Type.QUERY));
	}
	
	/**
	 * Listed names are declared as String IN parameters; other binds in the text get
	 * UnknownParameterType from build.
	 */
	public static Statement query(String text, String... params) {
		StatementBuilder b = StatementBuilder.query().append(text);
		for (String param : params) {
			b.parameter(param, String.class, ParameterAccess.IN);
		}
		
		return b.build();
	}
	
	private StatementBuilder(Statement stmt) {
		this.stmt = stmt;
	}
	
	private static Map<String, String> encodeParams(Statement stmt) {
		Map<String, String> vars = new LinkedHashMap<String, String>();
		for (String name : stmt) {
			StringBuilder b = new StringBuilder();
			b.append("/*");
			StatementParameter p = stmt.parameter(name);
			b.append(p.access());
			b.append(":");
			b.append(name);
			b.append("*/?");
			
			vars.put(name, b.toString());
		}
		
		return vars;
	}

	private final Statement stmt;

}
