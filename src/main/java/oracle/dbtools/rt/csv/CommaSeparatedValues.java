/*
 * Builds one CSV record from a list of values, quoting a field only when it holds a comma, quote
 * or line break.
 */
package oracle.dbtools.rt.csv;

import java.io.IOException;
import java.io.Reader;
import java.sql.Timestamp;

import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.rt.util.Timestamps;
import oracle.dbtools.rt.web.WebException;

public abstract class CommaSeparatedValues {

    private CommaSeparatedValues() {
    }

    /**
     * Null entries become empty fields and a null array gives just the newline, so ("a", null,
     * "x,y") yields a,,"x,y" and a newline. Timestamps are formatted from their milliseconds, and
     * Readers are read fully, with an IOException turned into an internal-error WebException.
     */
    public static String string(Object... values) {
        StringBuilder b = new StringBuilder();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                Object value = values[i];
                if (value != null) {
                    if (value instanceof Timestamp) {
                        value = Timestamps.toString(((Timestamp)value).getTime());
                    }
                    if (value instanceof Reader) {
                        try {
                            value = StreamCopy.string((Reader)value);
                        } catch (IOException e) {
                            throw WebException.internalError(e);
                        }
                    }
                    value = escape(value);
                    b.append(value);
                }
                // Commas go only between fields, so n values give n-1 commas.
                if (i < values.length - 1) {
                    b.append(',');
                }
            }
        }
        b.append('\n');
        return b.toString();
    }

    private static String escape(Object value) {
        String text = value.toString();
        if (needsEscaping(text)) {
            // Quotes are doubled before wrapping, so say "hi" becomes "say ""hi""".
            text = text.replace("\"", "\"\"");
            text = "\"" + text + "\"";
        }
        return text;
    }

    private static boolean needsEscaping(String text) {
        // Commas, quotes and line breaks trigger quoting; (?s) lets "." match line breaks too.
        return text.matches("(?s).*[,\"\r\n].*");
    }

}
