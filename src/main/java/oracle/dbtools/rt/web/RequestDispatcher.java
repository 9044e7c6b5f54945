/*
 * A candidate handler that scores how well it fits a request, then handles it.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

public interface RequestDispatcher {

	int canDispatch(RequestEntity request);
	
	HttpResource dispatch(RequestEntity request) throws IOException;
	
}
