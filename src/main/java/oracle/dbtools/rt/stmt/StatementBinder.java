/*
 * Walks a statement's encoded text and hands each bind marker, in order, to the subclass's bind
 * with its 1-based position, declared parameter and supplied value.
 */
package oracle.dbtools.rt.stmt;

import java.sql.SQLException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.rt.util.AbstractIterator;
import oracle.dbtools.rt.util.Pair;

public abstract class StatementBinder {
	@SuppressWarnings("SpellCheckingInspection")
	public final void bind(Map<String, ?> params) throws SQLException {

		Pattern PARAM_PATTERN = Pattern.compile("/\\*(.+?)\\:(\\p{Alpha}[\\p{Alnum}_]*)\\*/\\?");
		
		AbstractIterator<Pair<Boolean, CharSequence>> tokens = new LiteralTextFilter(StatementBuilder.encode(stmt));
		
		int index = 1;
		while (tokens.hasNext()) {
			Pair<Boolean, CharSequence> token = tokens.next();
			// Quoted literals are skipped, and index counts markers across all segments. A name
			// absent from params binds null.
			if (!token.first()) {
				Matcher m = PARAM_PATTERN.matcher(token.second());
				while (m.find()) {
					String name = m.group(2);
					StatementParameter p = stmt.parameter(name);
					Object value = params.get(p.name());
					
					bind(index, p, value);

					index++;
				}
			}
		}
		// Set only after every bind succeeded; a failing bind leaves the previous map.
		parameters = params;
	}
	
	@Override
	public String toString() {
		return "[" + stmt.toString() + "," + parameters + "]";
	}

	protected abstract void bind(int index, StatementParameter parameter, Object value) throws SQLException;
	
	protected Map<String, ?> parameters;
	
	protected final Statement stmt;

	protected StatementBinder(Statement stmt) {
		this.stmt = stmt;
	}

}
