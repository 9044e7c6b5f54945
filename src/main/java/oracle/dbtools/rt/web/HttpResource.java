/*
 * A response that reports its ETag and builds its entity on demand.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

import oracle.dbtools.rt.entity.Entity;

public interface HttpResource {

	String etag() throws IOException;

	Entity response() throws IOException;
}
