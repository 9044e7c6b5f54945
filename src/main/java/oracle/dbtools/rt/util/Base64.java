package oracle.dbtools.rt.util;

/**
 * Base64 encoding (RFC 4648 alphabet, padded, no line breaks).
 */
public abstract class Base64 {

	private Base64() {
	}

	public static String byteArrayToBase64(byte[] bytes) {
		// Padded and without line breaks, so the result fits on one header line.
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
