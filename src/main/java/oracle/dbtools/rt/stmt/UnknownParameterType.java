package oracle.dbtools.rt.stmt;

/*
 * Marker type for parameters found in the statement text but never declared.
 */
public final class UnknownParameterType {

	/**
	 * Never instantiated; only the class object is used.
	 */
	private UnknownParameterType() { }
	
}
