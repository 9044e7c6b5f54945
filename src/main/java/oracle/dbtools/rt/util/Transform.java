package oracle.dbtools.rt.util;

/**
 * Transforms (maps) one object to another.
 * 
 * 
 *
 */
public interface Transform<X, Y> {
	
	/**
	 * Applies this transform <code>t</code> to <code>x</code>.
	 * 
	 * @param x
	 * @return <code>t</code> applied to <code>x</code>.
	 */
	Y apply(X x);
}
