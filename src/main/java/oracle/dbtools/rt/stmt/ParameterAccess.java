package oracle.dbtools.rt.stmt;

/*
* PLSQL access types to store with bind variables.
*
*/
public enum ParameterAccess {

	/**
	 * toString gives lower case ("inout"), and value accepts either case, so the two round-trip.
	 */
	IN, INOUT, OUT;
	
	@Override
	public String toString() {
		return name().toLowerCase();
	}
	
	public static ParameterAccess value(String text) {
		// A missing access defaults to IN.
		if (text == null) {
			return IN;
		}
		
		return valueOf(text.toUpperCase());
	}
}
