package oracle.dbtools.rt.json;

import java.io.IOException;
import java.io.Reader;

import oracle.dbtools.apex.utilities.StreamCopy;

/**
 * Use encode to convert raw text into its JSON encoded equivalent.
 * If you want to serialize the text as a JSON String you need to wrap it in quotes.
 */
abstract class JSONEncoder {
	
	private JSONEncoder() {}
	
	public static CharSequence encode(Reader text) {
		try {
			return encode(StreamCopy.string(text));
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}
	
    private static CharSequence encode(CharSequence text) {
        StringBuilder b = new StringBuilder();
        int pos = 0;
        // pos marks where the pending run of unchanged text starts; an escaped character first
        // flushes text[pos, i) and then moves pos past itself, so for a"b the output is a, then
        // \", then b appended after the loop.
        for (int i = 0, len = text.length(); i < len; ) {
            final int codePoint = Character.codePointAt(text, i);
            final int charCount = Character.charCount(codePoint);
            if (isControlCharacter(codePoint) || mustEscape(codePoint)) {
                b.append(text, pos, i);
                pos = i + charCount;
                switch (codePoint) {
                case '\b': b.append("\\b");  
                	break;
                case '\f': b.append("\\f"); 
                	break;
                case '\n': b.append("\\n"); 
                	break;
                case '\r': b.append("\\r"); 
                	break;
                case '\t': b.append("\\t"); 
                	break;
                case '\"': b.append("\\\""); 
                	break;
                case '\\': b.append("\\\\"); 
                	break;
                default: toHex(b, codePoint); break;
                }
            }
            i += charCount;
        }
        b.append(text, pos, text.length());
        return b;
    }

    private static boolean isControlCharacter(int codePoint) {
        return  codePoint < 0x20 || 
                codePoint == 0x2028 || codePoint == 0x2029 || (codePoint >= 0x7F && codePoint <= 0x9F);
    }

    private static boolean mustEscape(int codepoint) {
        if (Character.isSupplementaryCodePoint(codepoint) == false) {
        	char c = (char) codepoint;
        	return '"' == c || '\\' == c;
        }
        return false;
    }

    private static void toHex(StringBuilder b, int codePoint) {
        if (Character.isSupplementaryCodePoint(codePoint)) {
            char[] surrogates = Character.toChars(codePoint);
            toHex(b, surrogates[0]);
            toHex(b, surrogates[1]);
            return;
        }
        b.append("\\u")
            .append(HEX_CHARS[(codePoint >>> 12) & 0xf])
            .append(HEX_CHARS[(codePoint >>> 8) & 0xf])
            .append(HEX_CHARS[(codePoint >>> 4) & 0xf])
            .append(HEX_CHARS[(codePoint) & 0xf]);
    }

    private static final char[] HEX_CHARS = new char[] 
    		{'0' , '1' , '2' , '3' , '4' , '5' , '6' , '7' , '8' , '9' , 'a' , 'b' , 'c' , 'd' , 'e' , 'f'}; 
	

}
