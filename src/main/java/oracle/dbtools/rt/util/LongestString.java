package oracle.dbtools.rt.util;

/**
 * A helper class that holds the length of the longest string passed into the
 * string(String) method.
 */
public class LongestString {

	/**
	 * Retrieve the length of the longest string.
	 * 
	 * @return The length of the longest string. 0 represents where no strings have been added.
	 */
	public int longest() {
		return longest;
	}

	/**
	 * Add a string to the tracker.
	 * 
	 * @param text
	 *            The string to add.
	 */
	public void string(String text) {
		// text must not be null. Length counts UTF-16 chars.
		if (text.length() > longest) {
			longest = text.length();
		}
	}

	private int longest = 0;

}
