package oracle.dbtools.apex;

import java.io.Serializable;

/**
 * One response header written by the procedure, kept with a cached file in apex-cache.ser.
 */
public class Header implements Serializable {
	/**
	 * Kept fixed so a cache file written before a recompile still deserializes; changing it makes
	 * existing cache files unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public Header(String name, String value) {
		_name = name;
		_value = value;
	}

	public String getName() {
		return _name;
	}

	public String getValue() {
		return _value;
	}

	private final String _name;
	private final String _value;
}
