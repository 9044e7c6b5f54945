/*
 * Shared rendering for the JSON query generators. It turns a row iterator into a JSON-typed entity
 * whose body is streamed by JSONQueryStream. A flag fixed by each subclass picks between all rows
 * wrapped in an array and only the first row as a bare object.
 */
package oracle.dbtools.rt.json.query;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.query.QueryGeneratorBase;
import oracle.dbtools.rt.query.ResultRow;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.WebException;

public abstract class JSONQueryGeneratorBase extends QueryGeneratorBase {

	protected JSONQueryGeneratorBase(boolean firstRowOnly) {
		this.firstRowOnly = firstRowOnly;
	}

	
    @Override
    protected Entity toRepresentation(Iterator<ResultRow> rs) throws IOException {
    	if ( firstRowOnly ) {
        	// Checked before streaming because, with no rows in single-row mode, the stream would
        	// produce an empty body rather than an error.
        	if ( ! rs.hasNext() ) throw WebException.notFound();
        }
    	return Entities.entity(
    			new JSONQueryStream(rs, firstRowOnly),
    			Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.JSON));
    }
    
    private final boolean firstRowOnly;

}
