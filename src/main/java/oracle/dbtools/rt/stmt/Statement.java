/*
 * Holds statement text, its kind and an ordered map of declared bind parameters, filled in by
 * StatementBuilder through the package-private mutators. Iteration yields parameter names in
 * declaration order, which StatementBuilder.encode uses to build bind markers. Before build
 * returns, undeclaredParameters scans the text for :name binds and adds any not yet declared as IN
 * parameters of UnknownParameterType.
 */
package oracle.dbtools.rt.stmt;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.rt.util.Iterables;
import oracle.dbtools.rt.util.Iterators;
import oracle.dbtools.rt.util.MaybeEmpty;
import oracle.dbtools.rt.util.Selector;
import oracle.dbtools.rt.util.Transform;

public final class Statement implements Iterable<String>, MaybeEmpty {
	
	public static enum Type { CALL, QUERY }
	
	Statement(Type type) {
		this.type = type;
	}
	
	@Override
	public boolean isEmpty() {
		return (text.toString().trim().length() == 0);
	}

	@Override
	public Iterator<String> iterator() {
		return parameters.keySet().iterator();
	}
	
	public Iterable<StatementParameter> outbound() {
		return Iterables.select(parameters.values(), new Selector<StatementParameter>() {
			@Override
			public Boolean apply(StatementParameter x) {
				return x.outbound();
			}
			
		});
	}
	
	/**
	 * Unlike _parameter, an undeclared name throws rather than returning null.
	 */
	public StatementParameter parameter(String name) {
		StatementParameter p = _parameter(name);
		if (p == null) {
			throw new IllegalArgumentException("no parameter named: " + name);
		}
		
		return p;
	}

	public String text() {
		return text.toString();
	}
	
	@Override
	public String toString() {
		return "[" + type + ", " + StatementBuilder.encode(this) + ", " + Iterators.join(Iterators.transform(iterator(), new Transform<String, StatementParameter>() {
			@Override
			public StatementParameter apply(String x) {
				return _parameter(x);
			}
		}), ", ") + "]";
	}
	
	public Type type() {
		return type;
	}
	
	void undeclaredParameters() {
		StatementTemplate t = new StatementTemplate(text.toString());
		// A name appearing several times in the text is added once, since containsKey sees the
		// first addition.
		for (String name : t.parameters()) {
			if (!parameters.containsKey(name)) {
				parameter(name, UnknownParameterType.class, ParameterAccess.IN);
			}
		}
	}
	
	void append(CharSequence text) {
		if (text != null) {
			this.text.append(text);
		}
	}
	
	/**
	 * Redeclaring a name replaces its parameter but keeps its original position in the map.
	 */
	void parameter(String name, Class<?> type, ParameterAccess access) {
		parameters.put(name, new StatementParameter(name, type, access));
	}
	
	private StatementParameter _parameter(String name) {
		return parameters.get(name);
	}
	
	private final Map<String, StatementParameter> parameters = new LinkedHashMap<String, StatementParameter>();
	private final StringBuilder text = new StringBuilder();
	private final Type type;

}
