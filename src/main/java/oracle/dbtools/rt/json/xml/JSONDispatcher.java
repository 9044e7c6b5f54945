/*
 * Lets a JSON client use a service that speaks XML. A path matched by XMLToJSON is forwarded to
 * the target path, request bodies are transcoded toward XML, and the target's response is
 * transcoded back to JSON when read. Preferred content types are passed as an
 * X-APEX-PREFERRED-CONTENT-TYPE header merged into the forwarded request or the response entity.
 * The injected dispatchers and transcoders must be set before either dispatch method runs.
 */
package oracle.dbtools.rt.json.xml;

import java.io.IOException;

import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.service.model.Reference;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.transcode.Transcoders;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.RequestDispatcher;
import oracle.dbtools.rt.web.RequestDispatchers;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

/**
 * The {@code JSONDispatcher} class transforms JSON requests into XML
 * requests and XML responses back into JSON responses.
 * 
 */
@Service
public class JSONDispatcher implements RequestDispatcher {

	@Override
	public int canDispatch(RequestEntity request) {
		// Scores one higher than the dispatchers score the forwarded request, so this dispatcher
		// outranks one serving the target directly; -1 means no path match or no handler.
		final String target = XMLToJSON.match(request.path());
		if ( target != null ) {
			final int score = this.dispatchers.canDispatch(Requests.forward(request, target, true, prefer(ContentTypes.JSON_TYPES)));
			if ( score >= 0 ) {
				return score+1; 
			}
		}
		return -1;
	}

	@Override
	public HttpResource dispatch(RequestEntity request) throws IOException {
		final String targetInput = request.path();
		final String target = XMLToJSON.match(request.path());

		if ( target == null ) {
			throw WebException.badRequest(Reason.reason("xml2json", "Could not find an xml service to consume this request"));
		}

		// A request with a body is transcoded with XML preferred and merged into the original;
		// otherwise it is just forwarded to target with JSON preferred.
		final RequestEntity input = ( hasContent(request) ) ? 
			Requests.merge(request, this.transcoders.transform(prefer(request, ContentTypes.XML_TYPES))) : 
				Requests.forward(request, target, false, prefer(ContentTypes.JSON_TYPES));

		final String targetOutput = input.path();

		// Refuses a forward that leaves the path unchanged, because that request would match this
		// dispatcher's own path rule again.
		if ( targetOutput.equals(targetInput) ) throw WebException.internalError(new IllegalStateException("The forwarded path is the same as the originally requested path"));

		final HttpResource r = this.dispatchers.dispatch(input);

		// Keeps the target's ETag but transcodes the body only when response() is called.
		return new HttpResource() {

			@Override
			public String etag() throws IOException {
				return r.etag();
			}

			@Override
			public Entity response() throws IOException {
				return transcoders.transform(prefer(r.response(), ContentTypes.JSON_TYPES));
			}
		};
	}

	// ----- Internal

	protected void setDispatchers(RequestDispatchers d) {
		this.dispatchers = d;
	}

	protected void setTranscoders(Transcoders t) {
		this.transcoders = t;
	}

	private boolean hasContent(RequestEntity r) {
		final String method = r.method();
		if ( HttpMethod.GET.equals(method) || HttpMethod.HEAD.equals(method) || HttpMethod.DELETE.equals(method) ) return false;
		// Any other method counts as having content only when a content type is given.
		return r.contentType() != null;
	}

	private EntityHeaders prefer(ContentType... preferred) {
		EntityHeadersBuilder preferedHeaders = Entities.headers();
		CharSequence[] types = new CharSequence[preferred.length];
		for (int i = 0; i < types.length; i++) {
			types[i] = preferred[i];
		}
		preferedHeaders.header("X-APEX-PREFERRED-CONTENT-TYPE", types);
		return preferedHeaders.build();
	}

	private Entity prefer(Entity r, ContentType... prefered) {
		// Adds the preference header to an existing entity, such as the incoming request before
		// transcoding or the target's response.
		return Entities.merge(r, prefer(prefered));
	}


	// ----- Dependencies

	@Reference private RequestDispatchers dispatchers;
	@Reference private Transcoders transcoders;

}
