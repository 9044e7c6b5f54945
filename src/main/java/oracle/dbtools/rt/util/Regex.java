/*
 * Scans text with a Matcher's find loop and returns the group 1 captures, group 1 to group 2
 * pairs, or the match count; null or empty text returns an empty result.
 */
package oracle.dbtools.rt.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression pattern matching utilities.
 *
 */
public class Regex {
	
	public static final List<String> getMatches(Pattern p, String text) {
		
		// This empty list is immutable, unlike the ArrayList returned when there is text.
		if (null == text || text.isEmpty()) return java.util.Collections.emptyList();  
		
		List<String> matches=new ArrayList<String>();
		Matcher m = p.matcher(text);
		while(m.find()) {
			matches.add(m.group(1));
		}
		return matches;
	}
	
	public static final Map<String, String> getMatchPairs(Pattern p, String text) {
		
		if (null == text || text.isEmpty()) {
			return java.util.Collections.emptyMap();
		}
		
		Map<String, String> matches = new LinkedHashMap<String, String>();
		Matcher m = p.matcher(text);
		while(m.find()) {
			// A repeated key overwrites its value but keeps its first position, so "a=1 a=2"
			// yields {a=2}.
			matches.put(m.group(1), m.group(2));
		}
		return matches;
	}
	
	public static final int count(Pattern p, String text) {		
		int count = 0;
		if (null == text || text.isEmpty()) return count;
		
		Matcher m = p.matcher(text);
		while(m.find()) {
			count++;
		}
		return count;
	}
}
