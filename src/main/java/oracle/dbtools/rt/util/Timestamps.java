package oracle.dbtools.rt.util;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Timestamps as exchanged in JSON and CSV: ISO 8601 text in UTC, e.g. 2012-03-04T05:06:07.089Z.
 * Parsing also takes a bare date, a time without seconds or fraction, and a Z or +hh:mm offset;
 * text without an offset is read as UTC.
 */
public abstract class Timestamps {

	private Timestamps() {
	}

	public static String toString(long millis) {
		return FORMAT.format(Instant.ofEpochMilli(millis));
	}

	/**
	 * @return the epoch milliseconds of the text
	 * @throws IllegalArgumentException when the text is not a timestamp
	 */
	public static long valueOf(String text) {
		// Null is rejected with the same exception rather than a NullPointerException.
		Matcher m = text == null ? null : PATTERN.matcher(text);
		if (m == null || !m.matches()) {
			throw new IllegalArgumentException("Not a timestamp: " + text);
		}
		try {
			String fraction = m.group(7) == null ? "" : m.group(7);
			// The fraction is padded to nine digits, e.g. ".089" gives "089000000", which is
			// 89000000 ns.
			int nanos = fraction.isEmpty() ? 0 : Integer.parseInt((fraction + "00000000").substring(0, 9));
			// Missing time fields read 0, so "2012-03-04" is midnight UTC.
			LocalDateTime time = LocalDateTime.of(num(m, 1), num(m, 2), num(m, 3), num(m, 4), num(m, 5), num(m, 6), nanos);
			ZoneOffset offset = ZoneOffset.UTC;
			if (m.group(8) != null && !"Z".equals(m.group(8))) {
				// The sign applies to both hours and minutes, e.g. "-05:30" gives -5 and -30, as
				// ofHoursMinutes requires matching signs.
				int sign = m.group(8).startsWith("-") ? -1 : 1;
				offset = ZoneOffset.ofHoursMinutes(sign * num(m, 9), sign * num(m, 10));
			}
			// Nanoseconds below a millisecond are dropped.
			return time.toInstant(offset).toEpochMilli();
		} catch (DateTimeException e) {
			// Values that the pattern allows but the calendar rejects, such as month 13 or an
			// offset over 18 hours, fail here.
			throw new IllegalArgumentException("Not a timestamp: " + text, e);
		}
	}

	public static boolean isTimestamp(String text) {
		try {
			valueOf(text);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static int num(Matcher m, int group) {
		return m.group(group) == null ? 0 : Integer.parseInt(m.group(group));
	}

	/**
	 * Always three fraction digits and a Z, matching the class comment's example.
	 */
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	/**
	 * The time is optional as a whole. Seconds need minutes, a fraction needs seconds, an offset
	 * needs a time, and the offset's colon is optional.
	 */
	private static final Pattern PATTERN = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})(?:T(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?(Z|[+-](\\d{2}):?(\\d{2}))?)?");
}
