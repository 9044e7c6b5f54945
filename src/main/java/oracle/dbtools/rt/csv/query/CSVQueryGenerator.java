/*
 * Turns the result rows handed in by the query base class into an entity whose body streams the
 * rows as CSV and whose Content-Type is the CSV type. The service properties register it under the
 * csv/query generator type, with a label, description and sample query.
 */
package oracle.dbtools.rt.csv.query;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.query.QueryGeneratorBase;
import oracle.dbtools.rt.query.ResultRow;
import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.service.model.Property;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;

@Service(properties = {
    @Property(name = "oracle.dbtools.rt.web.ResourceGenerator", value = CSVQueryGenerator.CSV_QUERY_TYPE ),
    @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorLabel", value = "Comma Seperated Values Query"),
    @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorDescription", value = "Transform the results of the supplied query into a CSV document"),
    @Property(name = "oracle.dbtools.rt.web.ResourceGeneratorExample", value = "select * from oe.orders") 
})
public class CSVQueryGenerator extends QueryGeneratorBase implements ResourceGenerator {

    // Used in the annotation, so it must stay a compile-time constant.
    public static final String CSV_QUERY_TYPE = "csv/query";
    
    // No row is read here; the iterator is passed on unread to the stream.
    @Override
    protected Entity toRepresentation(Iterator<ResultRow> rows) throws IOException {
        return Entities.entity(new CSVQueryStream(rows), Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.CSV));
    }
}
