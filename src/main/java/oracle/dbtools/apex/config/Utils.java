package oracle.dbtools.apex.config;

import java.util.Base64;

import oracle.dbtools.apex.statistics.Statistics;
import oracle.dbtools.apex.utilities.Text;

/**
 * The stored form of the password in apex-config.xml, and how times and sizes are displayed.
 */
public abstract class Utils {

	private Utils() {
	}

	/** The stored form of a password: Base64 of its UTF-8 bytes (an encoding, not a secret). */
	public static String goingOut(String password) {
		return Base64.getEncoder().encodeToString(Text.getBytes(password));
	}

	/** The inverse of {@link #goingOut(String)}. */
	public static String comingIn(String stored) {
		return Text.toString(Base64.getDecoder().decode(stored));
	}

	/** Milliseconds as the status page shows them (Statistics.formatTime). */
	public static String formatTime(long elapsedMillis) {
		return Statistics.formatTime(elapsedMillis);
	}

	/** A byte count in the largest unit that keeps it at 1 or more, e.g. "1.50 MB". */
	public static String formatBytes(double bytes) {
		int unit = 0;
		// Stops at TB, e.g. 1572864 divides twice to 1.5 and gives "1.50 MB", while larger counts
		// stay in TB, e.g. "2048.00 TB".
		while (bytes >= 1024 && unit < UNITS.length - 1) {
			bytes /= 1024;
			unit++;
		}
		// String.format uses the default locale, so the decimal separator may be a comma.
		return String.format("%.2f %s", bytes, UNITS[unit]);
	}

	private static final String[] UNITS = { "Bytes", "KB", "MB", "GB", "TB" };
}
