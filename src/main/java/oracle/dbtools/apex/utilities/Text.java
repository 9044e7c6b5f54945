/*
 * Fixes UTF-8 as the one charset for turning strings into bytes and back, wrapping streams as
 * readers or writers, and encoding text-like servlet responses. It also splits comma-separated
 * lists.
 */
package oracle.dbtools.apex.utilities;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.servlet.ServletResponse;

public abstract class Text {

    private static final String DEFAULT = "UTF-8";

    private Text() {
    }

    /**
     * Spaces around commas are dropped, so " a , b,c " gives [a, b, c], and "a,b," gives [a, b]
     * because split drops trailing empty strings; null or blank input gives the shared empty array
     * instead of [""].
     */
    public static String[] commaDelimited(String text) {
        String[] values = EMPTY;
        if (text != null) {
            values = text.trim().split(COMMA_DELIMITED);
            if (values.length == 1 && values[0].isEmpty()) {
                values = EMPTY;
            }
        }
        return values;
    }

    public static final Charset defaultCharset() {
        return DEFAULT_CHARSET;
    }

    public static byte[] getBytes(String text) {
        return text.getBytes(DEFAULT_CHARSET);
    }

    /**
     * A null or non-text content type leaves the response encoding untouched.
     */
    public static void setCharacterEncoding(ServletResponse res) {
        String contentType = res.getContentType();
        if (isText(contentType)) {
            res.setCharacterEncoding(DEFAULT);
        }
    }

    public static Reader reader(InputStream in) {
        return new InputStreamReader(in, DEFAULT_CHARSET);
    }

    public static Writer writer(OutputStream out) {
        return new OutputStreamWriter(out, DEFAULT_CHARSET);
    }

    public static String toString(byte[] bytes) {
        return new String(bytes, DEFAULT_CHARSET);
    }

    public static final String defaultEncoding() {
        return DEFAULT;
    }

    private static boolean isText(String contentType) {
        if (contentType != null) {
            for (String type : TEXT_MIME_TYPES) {
                // matches needs the whole string to fit, so "text/html; charset=x" passes through
                // ".*" while "image/png" matches neither pattern.
                if (contentType.matches(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final Charset DEFAULT_CHARSET = Charset.forName(DEFAULT);
    private static final String[] TEXT_MIME_TYPES = { "text/.*", "application/.*\\+xml" };
    private static final String[] EMPTY = new String[0];
    private static final String COMMA_DELIMITED = "\\s*,\\s*";

}
