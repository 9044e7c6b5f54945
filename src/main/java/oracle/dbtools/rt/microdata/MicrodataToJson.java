/*
 * Turns a finished microdata tree into JSON of the form {"items":[...]}, with one object per root
 * item. Each item becomes an object with an optional type, an optional id and a properties object;
 * nested items pass through the same transform recursively.
 */
package oracle.dbtools.rt.microdata;

import static oracle.dbtools.rt.json.JSONBuilder.a;
import static oracle.dbtools.rt.json.JSONBuilder.o;
import static oracle.dbtools.rt.json.JSONBuilder.v;
import static oracle.dbtools.rt.util.Iterables.transform;

import oracle.dbtools.rt.json.JSONBuilder;
import oracle.dbtools.rt.json.JSONNode;
import oracle.dbtools.rt.json.JSONValue;
import oracle.dbtools.rt.microdata.MicrodataBuilder.Kind;
import oracle.dbtools.rt.microdata.MicrodataBuilder.MicrodataItem;
import oracle.dbtools.rt.microdata.MicrodataBuilder.MicrodataValue;
import oracle.dbtools.rt.util.Transform;

/**
 * Transforms a {@link MicrodataBuilder} into a
 * {@link JSONNode}.
 * 
 */
public class MicrodataToJson implements Transform<MicrodataBuilder, JSONNode>
{
    public JSONNode apply(MicrodataBuilder microdata)
    {
        JSONBuilder json = o();
        json.p("items", v(a(transform(microdata.items(), ITEM_TO_JSON))));
        return json.build();
    }

    private static final Transform<String, JSONValue<?>> TEXT_TO_JSON = new Transform<String, JSONValue<?>>()
    {
        public JSONValue<?> apply(String x)
        {
            return v(x);
        }
    };

    private static final Transform<MicrodataItem, JSONValue<?>> ITEM_TO_JSON = new Transform<MicrodataItem, JSONValue<?>>()
    {
        public JSONValue<?> apply(MicrodataItem item)
        {
            JSONBuilder json = o();
            JSONBuilder properties = o();
            for (String property : item.propertyNames()) {
                MicrodataValue value = item.value(property);

                Kind kind = value.kind();

                // URI and timestamp values are already strings, so they share the text path. Every
                // property becomes an array even when it has one value; for example, name=[Ann]
                // gives "name":["Ann"].
                switch (kind) {
                    case URI:
                    case TIMESTAMP:
                    case TEXT:
                        properties.p(property, v(a(transform(value.values(), TEXT_TO_JSON))));
                        break;
                    case ITEM:
                        // Recurses through ITEM_TO_JSON itself; the static field is set by the
                        // time apply runs, so the self-reference resolves.
                        properties.p(property, v(a(transform(value.items(), ITEM_TO_JSON))));
                        break;
                }
            }
            String type = item.type();
            String id = item.id();
            // type and id are left out when null, not written as JSON null.
            if (type != null) {
                json.p("type", v(type));
            }
            if (id != null) {
                json.p("id", v(id));
            }
            json.p("properties", v(properties));
            return v(json);
        }
    };
}
