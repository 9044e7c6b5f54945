package oracle.dbtools.apex.hooks.samples;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.Cookie;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.hooks.IPreProcessor;
import oracle.dbtools.apex.hooks.IProcessor;

/**
 * Communicate to the browser using the respnse stream, this is just data
 * Do not allow out of context calls, such as http requests.
 */
public class PreProcessSample implements IPreProcessor {

	/**
	 * do something to the response
	 */
	@Override
	public STATUS preProcess(ModApexContext ctx) {
		String qs = ctx.getHttpServletRequest().getQueryString();
		// The query string is compared, not the path, so this matches only a query exactly equal
		// to that text.
		if ("/my/requested/cached/file".equals(qs)){
			try {
				ctx.write("Hello World");
			} catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			}
		}
		// The cookie is added and HANDLED returned for every request, not only the matched one.
		// A cookie value holds no spaces (RFC 6265): containers refuse to send one that does.
		ctx.getHttpServletResponse().addCookie(new Cookie("extentionCookie","C_is_for_Cookie"));
		return STATUS.HANDLED;
	}

}
