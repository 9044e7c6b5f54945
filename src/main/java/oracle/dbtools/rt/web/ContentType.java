package oracle.dbtools.rt.web;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A media type, e.g. text/html; charset=UTF-8. Type, subtype and parameter names compare ignoring
 * case; parameter values keep their case. Two types match when type and subtype are equal or either
 * side is the wildcard *; parameters play no part in matching.
 */
public final class ContentType implements CharSequence {

	/**
	 * @return the media type of the text, or null for null text
	 * @throws WebException bad request when the text is not a media type
	 */
	public static ContentType contentType(String text) {
		// Null text gives null, not an exception, so contentTypes may return arrays holding nulls.
		if (text == null) {
			return null;
		}
		Matcher m = MEDIA_TYPE.matcher(text);
		// lookingAt anchors only the start. Trailing text must then parse as parameters, so
		// "text/html x" is rejected.
		if (!m.lookingAt()) {
			throw invalid(text);
		}
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		Matcher p = PARAMETER.matcher(text);
		// Every PARAMETER match begins with ';' and so consumes at least one character, which
		// ensures the loop ends.
		for (int pos = m.end(); pos < text.length(); pos = p.end()) {
			p.region(pos, text.length());
			if (!p.lookingAt()) {
				throw invalid(text);
			}
			// A group 1 of null is an empty parameter such as the one in "text/html;", which adds
			// nothing.
			if (p.group(1) != null) {
				String value = p.group(2);
				if (value.startsWith("\"")) {
					// Drops the quotes and unescapes backslash pairs, so "\"a\\\"b\"" gives a"b.
					value = value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1");
				}
				// Names are lower-cased; with a repeated name, the last value wins.
				parameters.put(p.group(1).toLowerCase(), value);
			}
		}
		// Type and subtype keep their case. The text is rebuilt, so "text/html;charset=utf-8"
		// becomes "text/html; charset=utf-8".
		return new ContentType(m.group(1), m.group(2), parameters);
	}

	/**
	 * @return the media types of the texts; none for a null array
	 */
	public static ContentType[] contentTypes(String[] texts) {
		// A null element becomes a null ContentType in the result.
		List<String> list = new ArrayList<String>();
		if (texts != null) {
			for (String text : texts) {
				list.add(text);
			}
		}
		return contentTypes(list);
	}

	public static ContentType[] contentTypes(Iterable<String> texts) {
		List<ContentType> types = new ArrayList<ContentType>();
		for (String text : texts) {
			types.add(contentType(text));
		}
		return types.toArray(new ContentType[types.size()]);
	}

	/**
	 * @return whether any of the types matches any of the candidates; null entries match nothing
	 */
	public static boolean matches(ContentType[] types, ContentType... candidates) {
		if (types != null) {
			for (ContentType type : types) {
				if (type != null && type.matches(candidates)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return whether this type matches any of the candidates; null entries match nothing
	 */
	public boolean matches(ContentType... candidates) {
		if (candidates != null) {
			for (ContentType c : candidates) {
				if (c != null && part(type, c.type) && part(subtype, c.subtype)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return the value of the named parameter, or null when absent
	 */
	public String parameter(String name) {
		return parameters.get(name.toLowerCase());
	}

	/**
	 * @return a copy of this type without the named parameter
	 */
	public ContentType removeParameter(String name) {
		// A new map is built, so this instance is never changed.
		Map<String, String> rest = new LinkedHashMap<String, String>(parameters);
		rest.remove(name.toLowerCase());
		return new ContentType(type, subtype, rest);
	}

	@Override
	public char charAt(int index) {
		return text.charAt(index);
	}

	@Override
	public int length() {
		return text.length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return text.subSequence(start, end);
	}

	@Override
	public String toString() {
		return text;
	}

	private ContentType(String type, String subtype, Map<String, String> parameters) {
		this.type = type;
		this.subtype = subtype;
		this.parameters = parameters;
		StringBuilder b = new StringBuilder(type).append('/').append(subtype);
		for (Map.Entry<String, String> p : parameters.entrySet()) {
			String value = p.getValue();
			// Values that are not tokens, including "", are quoted with " and \ escaped. The value
			// a b is written as "a b".
			if (!value.matches(TOKEN)) {
				value = '"' + value.replaceAll("([\"\\\\])", "\\\\$1") + '"';
			}
			b.append("; ").append(p.getKey()).append('=').append(value);
		}
		this.text = b.toString();
	}

	private static boolean part(String a, String b) {
		return a.equalsIgnoreCase(b) || "*".equals(a) || "*".equals(b);
	}

	private static WebException invalid(String text) {
		return WebException.badRequest(Reason.reason(HttpHeader.CONTENT_TYPE.text(), "Not a valid media type: " + text));
	}

	private final String type;
	private final String subtype;
	private final Map<String, String> parameters;
	private final String text;

	private static final String TOKEN = "[!#$%&'*+.^_`|~0-9A-Za-z-]+";
	private static final Pattern MEDIA_TYPE = Pattern.compile("\\s*(" + TOKEN + ")/(" + TOKEN + ")\\s*");
	// An unquoted value may hold any character but separators and quotes, as mail boundaries do;
	// empty parameters, as in "text/html;", are skipped.
	private static final Pattern PARAMETER = Pattern.compile(";\\s*(?:(" + TOKEN
			+ ")\\s*=\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^;\\s\"]*)\\s*)?");
}
