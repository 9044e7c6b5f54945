/*
 * Immutable pair of a target and a message explaining why a request failed; render writes only the
 * messages, as an HTML list.
 */
package oracle.dbtools.rt.web;

import java.io.PrintWriter;

public class Reason {
	
	public String reason() {
		return reason;
	}
	
	public String target() {
		return target;
	}

	@Override
	public String toString() {
		return "BadRequestReason [reason=" + reason + ", target=" + target + "]";
	}
	
	public static Reason reason(String target, String reason) {
		return new Reason(target, reason);
	}
	
	/**
	 * An empty iterable still writes an empty list element.
	 */
	public static void render(PrintWriter writer, Iterable<Reason> reasons) {
		writer.print("<ul>");
		for (Reason reason : reasons) {
			writer.print("<li>");
			writer.print(reason.reason());
			writer.print("</li>");
		}
		writer.print("</ul>");
	}

	private Reason(String target, String reason) {
		this.target = target;
		this.reason = reason;
	}

	private final String reason;
	private final String target;

}
