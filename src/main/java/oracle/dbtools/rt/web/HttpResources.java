/*
 * Factories for body-less resources whose status travels in the internal X-APEX-STATUS-CODE
 * header, which HttpEndpointBase turns into the real status; all three report a null ETag.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;

public abstract class HttpResources {
	
	/**
	 * The X-APEX-FORWARD header makes RequestDispatchers dispatch location as a new request and
	 * answer with that result, a Location header and status 201.
	 */
	public static HttpResource created(final String location) {
		return new HttpResource() {
			@Override
			public String etag() throws IOException {
				return null;
			}

			@Override
			public Entity response() throws IOException {
				return Entities.entity(null,
						Entities.headers("X-APEX-FORWARD", location, "X-APEX-STATUS-CODE",
								Integer.toString(HttpStatusCode.CREATED.statusCode())));
			}			
		};
	}

	public static HttpResource noContent() {
		return new HttpResource() {

			@Override
			public String etag() throws IOException {
				return null;
			}

			@Override
			public Entity response() throws IOException {
				return Entities.entity(null,
						Entities.headers("X-APEX-STATUS-CODE", Integer.toString(HttpStatusCode.NO_CONTENT.statusCode())));
			}
		};
	}

	/**
	 * Unlike created, the Location is sent as given and no second dispatch happens; status 307.
	 */
	public static HttpResource temporaryRedirect(final String location) {
		return new HttpResource() {
			@Override
			public String etag() throws IOException {
				return null;
			}

			@Override
			public Entity response() throws IOException {
				return Entities.entity(null, Entities.headers(HttpHeader.LOCATION, location, "X-APEX-STATUS-CODE",
						Integer.toString(HttpStatusCode.TEMPORARY_REDIRECT.statusCode())));
			}
		};
	}

}
