/*
 * Handles a request once RequestHandlerDispatcher has picked it by method and URI template.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

public interface RequestHandler {

	HttpResource dispatch(RequestEntity request) throws IOException;

}
