/*
 * Immutable name, Java type and access of one bind parameter; inbound and outbound derive from
 * access, so INOUT counts as both.
 */
package oracle.dbtools.rt.stmt;

import oracle.dbtools.rt.util.PrimitiveTypes;

public final class StatementParameter {
	
	public ParameterAccess access() {
		return access;
	}

	/**
	 * Null stays null; a value already of the type, or any value when the type is
	 * UnknownParameterType, is returned as is; anything else is converted from its toString form
	 * by PrimitiveTypes.valueOf.
	 */
	public Object cast(Object value) {
		if (value == null) {
			return null;
		}
		
		if (UnknownParameterType.class == type() || type().isInstance(value)) {
			return value;
		}
		
		return PrimitiveTypes.valueOf(value.toString(), type());
	}
	
	public boolean inbound() {
		return access() == ParameterAccess.IN || access() == ParameterAccess.INOUT;
	}
	
	public String name() {
		return name;
	}
	
	public boolean outbound() {
		return access() == ParameterAccess.OUT || access() == ParameterAccess.INOUT;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("[");
		b.append(name);
		b.append(", ");
		b.append(access);
		b.append(", ");
		b.append(type);
		b.append("]");
		
		return b.toString();
	}

	public Class<?> type() {
		return type;
	}

	StatementParameter(String name, Class<?> type, ParameterAccess access) {
		this.name = name;
		this.type = type;
		this.access = access;
	}

	private final ParameterAccess access;

	private final String name;

	private final Class<?> type;
	
}
