/*
 * Template subclass that finds and replaces :name binds only in the text outside single-quoted
 * literals, using LiteralTextFilter to split the text.
 */
package oracle.dbtools.rt.stmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.rt.util.AbstractIterator;
import oracle.dbtools.rt.util.Pair;
import oracle.dbtools.rt.util.Template;

class StatementTemplate extends Template {

	StatementTemplate(String template) {
		super(template);
	}

	/**
	 * Returns names in order of appearance, duplicates kept, as an unmodifiable list. For a = :id
	 * or b = ':x' or c = :id the result is [id, id], since :x sits in a literal.
	 */
	@Override
	protected List<String> getParameters(String template) {
		List<String> parameters = new ArrayList<String>();

		AbstractIterator<Pair<Boolean, CharSequence>> tokens = new LiteralTextFilter(template);
		while (tokens.hasNext()) {
			Pair<Boolean, CharSequence> token = tokens.next();
			if (!token.first()) {
				CharSequence text = token.second();
				Matcher m = PARAM_NAME.matcher(text);
				
				findParameters(parameters, text, m);
			}
		}		
		
		return Collections.unmodifiableList(parameters);
	}
	
	@SuppressWarnings("OverlyLongMethod")
	@Override
	protected String substituteValue(String text, String parameter, String value) {
		AbstractIterator<Pair<Boolean, CharSequence>> tokens = new LiteralTextFilter(text);
		
		StringBuilder b = new StringBuilder();
		while (tokens.hasNext()) {
			Pair<Boolean, CharSequence> token = tokens.next();
			if (token.first()) {
				b.append(token.second());
			}
			else {
				CharSequence segment = token.second();
				// The name goes into the regex unquoted and relies on \b, so :id does not match
				// inside :idx. The value is quoted, so any $ or \ in it is inserted as it is.
				Pattern parameterPattern = Pattern.compile("\\:" + parameter + "\\b");
				Matcher m = parameterPattern.matcher(segment);
				b.append(m.replaceAll(Matcher.quoteReplacement(value)));
			}
		}
		
		return b.toString();
	}
	
	private void findParameters(List<String> parameters, CharSequence text, Matcher m) {
		while (m.find()) {
			String name = m.group(2);
			
			// :new.x and :old.x are trigger pseudo-records, not binds
			if ((name.equalsIgnoreCase("new") || name.equalsIgnoreCase("old"))
					&& followedByPeriod(text, m)) {
				continue;
			}
			
			parameters.add(name);
		}
	}
	
	private boolean followedByPeriod(CharSequence text, Matcher m) {
		// m.end(2) is the index just after the name, so :new.x is skipped while :new alone is
		// kept.
		int nextChar = m.end(2);
		
		return nextChar < text.length() && '.' == text.charAt(nextChar);
	}
	
	/**
	 * Group 1 is the start of the segment or any character but a backslash, so \:name is not a
	 * bind; group 2 is a letter followed by letters, digits or underscores.
	 */
	static final Pattern PARAM_NAME = Pattern.compile("(^|[^\\\\])\\:(\\p{Alpha}[\\p{Alnum}_]*)\\b");
}
