/*
 * Registers the generator that renders only the first row of a query as one JSON object, with no
 * items wrapper, and answers 404 when there are no rows. Its type is the plain query type plus
 * ;type=single, giving json/query;type=single.
 */
package oracle.dbtools.rt.json.query;

import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.service.model.Property;
import oracle.dbtools.rt.service.model.Service;

@Service(properties={
		@Property(name="oracle.dbtools.rt.web.ResourceGenerator", value=SingleRowGenerator.SINGLE_ROW_QUERY_TYPE),
		@Property(name="oracle.dbtools.rt.web.ResourceGeneratorLabel", value="Query (with one result only)"),
		@Property(name="oracle.dbtools.rt.web.ResourceGeneratorDescription", value="Transform the results of the supplied query into a single JSON object"),
		@Property(name="oracle.dbtools.rt.web.ResourceGeneratorExample", value="select * from oe.orders where order_id = {id} ")})
public class SingleRowGenerator extends JSONQueryGeneratorBase implements ResourceGenerator {
	public static final String SINGLE_ROW_QUERY_TYPE = JSONQueryGenerator.JSON_QUERY_TYPE + ";type=single";

	public SingleRowGenerator() {
		// true selects single-row mode in the base class.
		super(true);
	}
    
}
