/*
 * Registers the generator that renders every row of a query as one JSON document, under the type
 * json/query with a label, description and example query. All rendering comes from the base class,
 * set here to all-rows mode.
 */
package oracle.dbtools.rt.json.query;

import oracle.dbtools.rt.resource.generator.ResourceGenerator;
import oracle.dbtools.rt.service.model.Property;
import oracle.dbtools.rt.service.model.Service;

@Service(properties={
		@Property(name="oracle.dbtools.rt.web.ResourceGenerator", value=JSONQueryGenerator.JSON_QUERY_TYPE),
		@Property(name="oracle.dbtools.rt.web.ResourceGeneratorLabel", value="Query"),
		@Property(name="oracle.dbtools.rt.web.ResourceGeneratorDescription", value="Transform the results of the supplied query into a JSON document"),
		@Property(name="oracle.dbtools.rt.web.ResourceGeneratorExample", value="select * from oe.orders")})
public class JSONQueryGenerator extends JSONQueryGeneratorBase implements ResourceGenerator {
	// Also used as the prefix of the single-row type in SingleRowGenerator.
	public static final String JSON_QUERY_TYPE = "json/query";

	public JSONQueryGenerator() {
		super(false);
	}
}
