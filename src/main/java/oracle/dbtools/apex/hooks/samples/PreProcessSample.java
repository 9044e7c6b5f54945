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
		STATUS ret = STATUS.DECLINED;
		String qs = ctx.getHttpServletRequest().getQueryString();
		// The query string is compared, not the path, so this matches only a query exactly equal
		// to that text: the gateway answers that four-segment path with 404 before any hook runs.
		if ("/my/requested/cached/file".equals(qs)){
			ret = STATUS.HANDLED;
			try {
				ctx.write("Hello World");
			} catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			}
		}
		// The cookie is added to every request, but only the matched one is HANDLED: the others run
		// their procedures as usual.
		// A cookie value holds no spaces (RFC 6265): containers refuse to send one that does.
		ctx.getHttpServletResponse().addCookie(new Cookie("extentionCookie","C_is_for_Cookie"));
		return ret;
	}

}
