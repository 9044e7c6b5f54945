/*
 * Holds headers in a map keyed by lower-cased name, so lookups ignore case and names iterate
 * lower-cased. A LinkedHashMap keeps the first position of each name, while a later header with
 * the same name replaces the earlier one there.
 */
package oracle.dbtools.rt.entity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.rt.util.Iterables;
import oracle.dbtools.rt.util.Iterators;
import oracle.dbtools.rt.util.Transform;

class EntityHeadersImpl implements EntityHeaders {

    EntityHeadersImpl(EntityHeader... headers) {
        for (EntityHeader h : headers) {
            this.headers.put(h.name().toLowerCase(), h);
        }
    }

    EntityHeadersImpl(Iterator<EntityHeader> headers) {
        while (headers.hasNext()) {
            EntityHeader h = headers.next();
            this.headers.put(h.name().toLowerCase(), h);
        }
    }

    /**
     * Maps each set's names to their headers and compares the two sequences with
     * Iterables.compare.
     */
    @Override
    public int compareTo(EntityHeaders o) {
        return Iterables.compare(Iterables.transform(this, new NameToHeader(this)), Iterables.transform(o, new NameToHeader(o)));
    }

    @Override
    public EntityHeader header(CharSequence name) {
        return headers.get(name.toString().toLowerCase());
    }

    @Override
    public Iterator<String> iterator() {
        // Yields the lower-cased keys, not the names as first written.
        return headers.keySet().iterator();
    }

    @Override
    public String toString() {
        // Each header prints as "Name: v1, v2", with CRLF between headers.
        return Iterators.join(Entities.headers(this), "\r\n");
    }

    private final Map<String, EntityHeader> headers = new LinkedHashMap<String, EntityHeader>();

    private static final class NameToHeader implements Transform<String, EntityHeader> {
        private final EntityHeaders headers;

        private NameToHeader(EntityHeaders headers) {
            this.headers = headers;
        }

        @Override
        public EntityHeader apply(String name) {
            return headers.header(name);
        }
    }

}
