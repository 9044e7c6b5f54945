package oracle.dbtools.rt.stmt;

import oracle.dbtools.rt.util.AbstractIterator;
import oracle.dbtools.rt.util.Pair;

/*
 * Splits text into quoted literals and the text between them; the first
 * element of each pair tells whether the segment is a literal.
 */
class LiteralTextFilter extends AbstractIterator<Pair<Boolean, CharSequence>> {
	
	enum CharType { DELIMITER, ESCAPED, OTHER }
	
	public LiteralTextFilter(CharSequence text) {
		this.text = text;
	}

	@SuppressWarnings("IfStatementWithTooManyBranches")
	@Override
	protected Pair<Boolean, CharSequence> advance() {
		Pair<Boolean, CharSequence> token = null;
		
		if (pos < text.length()) {
			// A result of -1 means the segment runs to the end of the text.
			int end =  nextDelimiter(pos);
			token = token(text, pos, end);
			// The cursor advances by the token's length, so a literal token must include its
			// closing quote or the next token would start on it.
			pos += token.second().length();
		}
		
		return token;
	}
	
	private static final CharType charType(boolean inLiteral, CharSequence seq, int start) {
		int i = start;
		
		CharType type = CharType.OTHER;
		
		char c1 = seq.charAt(i);
		// A doubled quote is reported as ESCAPED, so it neither opens nor closes a literal.
		if (c1 == DELIMITER) {
			type = CharType.DELIMITER;
			
			// double quote is a double quote, not a delimiter.
			i++;
			if (i < seq.length()) {
				char c2 = seq.charAt(i);
				if (c2 == DELIMITER) {
					type = CharType.ESCAPED;
				}
			}
		}
		
		return type;
	}
	
	private int nextDelimiter(int start) {
		int end = start;
		
		// The segment is a literal when it begins with a quote; scanning starts after that first
		// character so an opening quote does not end the segment at once.
		boolean inLiteral = DELIMITER == text.charAt(start);
	
		end++;
		while (end < text.length()) {
			CharType charType = charType(inLiteral, text, end);
			if (CharType.DELIMITER == charType) {
				break;
			}
			
			if (CharType.ESCAPED == charType) {
				// Skips the second quote of a doubled pair.
				end++;
			}
			end++;
		}
		
		if (end >= text.length()) {
			end = -1;
		}
		
		return end;
	}
	
	private Pair<Boolean, CharSequence> token(CharSequence seq, int start, int end) {
		Pair<Boolean, CharSequence> token = null;
		boolean inLiteral = DELIMITER == text.charAt(start);
		if (end == -1) {
			end = seq.length();
		}
		
		// A literal includes its closing delimiter (end + 1); plain text stops before the next
		// quote. For "a 'b' c", the tokens are "a ", "'b'" and " c". A literal left open runs to
		// the end of the text.
		token = Pair.pair(inLiteral, seq.subSequence(start, inLiteral ? Math.min(end + 1, seq.length()) : end));
		
		return token;
	}
	
	private int pos = 0;
	
	private final CharSequence text;
	
	private static final char DELIMITER = '\'';
	
}
