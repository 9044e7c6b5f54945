/*
 * Chooses among RequestHandler services registered for the request's HTTP method by matching each
 * handler's URI template property against the request path, then delegates to the best match. Its
 * canDispatch score is the winning handler's priority, which RequestDispatchers compares with the
 * scores of other dispatchers.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.rt.service.ServiceLocator;
import oracle.dbtools.rt.service.ServiceProperties;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.uri.URITemplate;
import oracle.dbtools.rt.util.Pair;

@Service
public class RequestHandlerDispatcher implements RequestDispatcher {
	
	/**
	 * Service property names read from each handler's registration; the method property filters
	 * the lookup itself.
	 */
	public static final String PROP_URI_TEMPLATE = "oracle.dbtools.rt.web.uri.template";
	public static final String PROP_PRIORITY = "oracle.dbtools.rt.web.priority";
	public static final String PROP_METHOD = "oracle.dbtools.rt.web.method";

	@Override
	public int canDispatch(RequestEntity request) {
		 return choose(request).first();
	}

	@Override
	public HttpResource dispatch(RequestEntity request) throws IOException {
		RequestHandler handler = choose(request).second();
		if (handler == null) {
			throw WebException.notFound();
		}
		return handler.dispatch(request);
	}
	
	/**
	 * Handlers without a template are skipped. A missing priority counts as 0, and a non-numeric
	 * one makes parseInt throw. Among matches, a strictly higher priority wins, so ties keep the
	 * first. Example: templates matching /a/b with priorities 0 and 5 yield 5 and the second
	 * handler; no match yields -1 and null.
	 */
	private Pair<Integer, RequestHandler> choose(RequestEntity request) {
		Iterable<RequestHandler> handlers = ServiceLocator.acquireAll(RequestHandler.class, 
				PROP_METHOD, request.method());
		int score = -1;
		RequestHandler candidate = null;
		for (RequestHandler handler : handlers) {
			String template = ServiceProperties.get(handler, PROP_URI_TEMPLATE);
			String priority = ServiceProperties.get(handler, PROP_PRIORITY);
			if (template != null) {
				int p = 0;
				if (priority != null) {
					p = Integer.parseInt(priority);
				}
				URITemplate t = new URITemplate(template, p);
				if (t.matches(request.path()) && p > score) {
					candidate = handler;
					score = p;
				}
			}
		}
		return Pair.pair(score, candidate);
	}
	
}
