package oracle.dbtools.rt.json.xml;

import oracle.dbtools.rt.x3p.X3PPath;

/**
 * The {@code JSONProfile} interface specifies the contract for testing whether
 * elements described by an {@link oracle.dbtools.rt.x3p.X3PPath X3PPath} can
 * be treated as a JSON array.
 */
interface JSONProfile { 

	/**
	 * Returns true if the elements at the given path are rendered as a JSON array.
	 * @param path the element path to test
	 * @return true if the path may hold multiple elements
	 */
	public boolean hasMultipleElements(X3PPath path); 

}
