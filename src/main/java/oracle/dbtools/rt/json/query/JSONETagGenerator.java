/*
 * Produces a response that carries only an ETag header for a query result. It renders the rows as
 * JSON through the base class, hashes that body and Base64-encodes the hash into the tag value.
 * The rendered JSON entity is closed whether or not hashing succeeds.
 */
package oracle.dbtools.rt.json.query;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.query.ResultRow;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.service.model.Property;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.util.Base64;
import oracle.dbtools.rt.util.Digests;
import oracle.dbtools.rt.web.HttpHeader;

@Service(properties=@Property(name="oracle.dbtools.rt.web.ResourceGenerator", value="header/etag"))
public class JSONETagGenerator extends JSONQueryGeneratorBase implements ResourceGenerator { 

	public JSONETagGenerator() {
		// false means the hashed JSON covers all rows wrapped in the items array, not just the
		// first row.
		super(false);
	}

	@Override
	protected Entity toRepresentation(Iterator<ResultRow> rs) throws IOException {
		Entity etagEntity = null;
		Entity e = null;
		try {
			e = super.toRepresentation(rs);
			// The entity passed back has a null body and only the ETag header; the JSON entity
			// serves only as input to the digest.
			etagEntity = Entities.entity(null, Entities.headers(HttpHeader.ETAG, Base64.byteArrayToBase64(Digests.digest(e.body()))));
		} finally {
			Closeables.close(e);
		}
        return etagEntity;
	}
    
}
