/*
 * Collects headers in the order added, then freezes them into a case-insensitive header set.
 */
package oracle.dbtools.rt.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityHeadersBuilder {

    EntityHeadersBuilder() {
    }

    /**
     * Headers whose names differ only in case collapse into one, and the later one wins.
     */
    public EntityHeaders build() {
        return new EntityHeadersImpl(headers.toArray(new EntityHeader[headers.size()]));
    }

    public EntityHeadersBuilder header(CharSequence name, CharSequence... values) {
        headers.add(new EntityHeaderImpl(name, values));
        return this;
    }

    /**
     * Reads name and value pairs, skipping any pair with a null value, so ("A","1","B",null) keeps
     * only A; an odd count throws ArrayIndexOutOfBoundsException.
     */
    public EntityHeadersBuilder headers(CharSequence... headerPairs) {
        for (int i = 0; i < headerPairs.length;) {
            CharSequence name = headerPairs[i++];
            CharSequence value = headerPairs[i++];
            if (value != null) {
                header(name, value);
            }
        }
        return this;
    }

    private final List<EntityHeader> headers = new ArrayList<EntityHeader>();

}
