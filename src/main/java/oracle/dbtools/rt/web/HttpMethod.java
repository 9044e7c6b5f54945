/*
 * Only the three constants exist, since the constructor is private; each delegates its
 * CharSequence methods and its hash code to its name.
 */
package oracle.dbtools.rt.web;

/**
 * HTTP method names. A constant equals the String (or other CharSequence) spelling its method, so
 * HttpMethod.GET.equals(request.method()) holds for "GET".
 */
public final class HttpMethod implements CharSequence {

	public static final HttpMethod GET = new HttpMethod("GET");
	public static final HttpMethod HEAD = new HttpMethod("HEAD");
	public static final HttpMethod DELETE = new HttpMethod("DELETE");

	public String method() {
		return method;
	}

	@Override
	public boolean equals(Object obj) {
		// Case matters, so "get" is not GET; call equals on the constant, since String.equals
		// returns false for an argument that is not a String.
		return obj instanceof CharSequence && method.equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return method.hashCode();
	}

	@Override
	public char charAt(int index) {
		return method.charAt(index);
	}

	@Override
	public int length() {
		return method.length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return method.subSequence(start, end);
	}

	@Override
	public String toString() {
		return method;
	}

	private HttpMethod(String method) {
		this.method = method;
	}

	private final String method;
}
