/*
 * Picks, among all registered RequestDispatcher services, the one with the highest canDispatch
 * score and runs it. When the resulting entity carries an X-APEX-FORWARD header, the target path
 * is dispatched again as a new request. The outcome is wrapped so the client gets the forwarded
 * entity, the first response's status header, and a Location pointing at the target. The returned
 * resource holds an already-built entity, so callers read response() from the wrapper and not from
 * the original resource.
 */
package oracle.dbtools.rt.web;

import java.io.Closeable;
import java.io.IOException;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.entity.EntityHeadersBuilder;
import oracle.dbtools.rt.service.ServiceLocator;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.util.Pair;

@Service
public class RequestDispatchers {

	public int canDispatch(RequestEntity request) {
	    return choose(request).first();
	}
	
	public HttpResource dispatch(RequestEntity request) throws IOException {
	    RequestDispatcher dispatcher = choose(request).second();
	    if (dispatcher == null) {
	    	throw WebException.notFound();	    
	    }
	    HttpResource resource = dispatcher.dispatch(request);
	    Entity response = resource.response();
	    EntityHeader forwardTo = response.headers().header("X-APEX-FORWARD");
	    EntityHeadersBuilder additionalHeaders = Entities.headers();
	    // Only the status header is carried from the first response into the forwarded one.
	    EntityHeader statusCode = response.headers().header("X-APEX-STATUS-CODE");
	    if (statusCode != null) {
	    	additionalHeaders.header("X-APEX-STATUS-CODE", statusCode.value());
	    }
	    
	    if (forwardTo == null) {
	    	return new NotForwarded(resource, response);
	    } else {
	    	// Forwarding recurses, so a forwarded response that itself carries X-APEX-FORWARD is
	    	// followed again. Example: created("/items/7") at base /apex yields the /items/7
	    	// entity, X-APEX-STATUS-CODE 201 and Location /apex/items/7.
	    	HttpResource forwarded = dispatch(Requests.forward(request, forwardTo.value(), true, null));
	    	return new Forwarded(forwardTo, request, forwarded, additionalHeaders.build());
	    }	    
	}

	/**
	 * A dispatcher wins only with a strictly higher score, so ties go to the earliest in
	 * acquireAll order and scores of -1 or below never win. With no winner this returns -1 and
	 * null, which dispatch turns into a 404.
	 */
	private Pair<Integer, RequestDispatcher> choose(RequestEntity request) {
		Iterable<RequestDispatcher> dispatchers = ServiceLocator.acquireAll(RequestDispatcher.class);
	    RequestDispatcher candidate = null;
	    int score = -1;
	    for (RequestDispatcher dispatcher : dispatchers) {
	    	int weight = dispatcher.canDispatch(request);
	    	if (weight > score) {
	    		candidate = dispatcher;
	    		score = weight;
	    	}	    	
	    }
	    return Pair.pair(score, candidate);
	}
	
	private final class Forwarded implements HttpResource {

		private Forwarded(EntityHeader forwardTo, RequestEntity request, HttpResource forwarded, 
				EntityHeaders additionalHeaders) {
			this.forwardTo = forwardTo;
			this.request = request;
			this.forwarded = forwarded;
			this.addtionalHeaders = additionalHeaders;
		}
		
		@Override
		public String etag() throws IOException {
			return forwarded.etag();
			
		}
		
		@Override
		public Entity response() throws IOException {
			// Merges the forwarded entity's headers, then the carried status, then a Location
			// built from the request base and the forward path.
			Entity f = forwarded.response();
			return Entities.entity(f.body(), Entities.merge(Entities.merge(f.headers(), addtionalHeaders), 
					Entities.headers(HttpHeader.LOCATION, request.base() + forwardTo.value())));
		}
		
		private final HttpResource forwarded;
		private final EntityHeader forwardTo;
		private final RequestEntity request;
		private final EntityHeaders addtionalHeaders;
	}
	
	/**
	 * Holds the entity produced in dispatch so it is built only once; closing the wrapper closes
	 * that entity.
	 */
	private final class NotForwarded implements HttpResource, Closeable {

		private NotForwarded(HttpResource resource, Entity response) {
			this.resource = resource;
			this.response = response;
		}
		
		@Override
		public void close() throws IOException {
			Closeables.close(response);
		}
		
		@Override
		public String etag() throws IOException {
			return resource.etag();
		}
		
		@Override
		public Entity response() throws IOException {			
			return response;
		}
		
		private final Entity response;
		private final HttpResource resource;
	}
	
}
