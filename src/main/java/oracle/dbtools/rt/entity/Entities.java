package oracle.dbtools.rt.entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.rt.util.Iterables;
import oracle.dbtools.rt.util.Iterators;
import oracle.dbtools.rt.util.Selectors;
import oracle.dbtools.rt.util.Transform;
import oracle.dbtools.rt.web.WebException;

/**
 * Entity related utilities.
 */
public final class Entities {

    /**
     * Reads the whole body into memory at once, so the body can be re-read many times afterwards;
     * any I/O failure surfaces as an internal web error.
     */
    public static Entity buffer(Entity entity) {
        try {
            return new BufferedEntity(entity);
        } catch (IOException e) {
            throw WebException.internalError(e);
        }
    }

    /**
     * Compare two header instances.
     * 
     * @param eh1 header
     * @param eh2 other header
     * @return negative, zero or positive if eh1 is, respectively, less than, equal to, or greater than eh2
     */
    public static int compareTo(EntityHeaderImpl eh1, EntityHeader eh2) {
        // Names compare case-insensitively; values break ties.
        String name1 = eh1.name().toLowerCase();
        String name2 = eh2.name().toLowerCase();
        int c = name1.compareTo(name2);
        if (c == 0) {
            c = Iterables.compare(eh1.values(), eh2.values());
        }
        return c;
    }

    /**
     * Create a new entity instance.
     * 
     * @param body stream
     * @param headers headers
     * @return entity
     */
    public static Entity entity(InputStream body, EntityHeaders headers) {
        return new EntityImpl(body, headers);
    }

    public static boolean equals(EntityHeaders h1, EntityHeaders h2) {
        return h1.compareTo(h2) == 0;
    }

    /**
     * Get a new builder initialized with no headers in it.
     * 
     * @return builder
     */
    public static EntityHeadersBuilder headers() {
        return new EntityHeadersBuilder();
    }

    /**
     * Arguments alternate name, value and must have even length. Pairs with a null value are
     * dropped.
     */
    public static EntityHeaders headers(CharSequence... headerPairs) {
        return headers().headers(headerPairs).build();
    }

    public static Iterator<EntityHeader> headers(final EntityHeaders h) {
        return Iterators.transform(h.iterator(), new Transform<String, EntityHeader>() {
            @Override
            public EntityHeader apply(String x) {
                return h.header(x);
            }
        });
    }

    /**
     * Produce a new entity by merging the new headers with the entity's existing.
     * 
     * @param entity entity whose headers will be merged
     * @param newValues headers to merge
     * @return merged entity
     */
    public static Entity merge(Entity entity, EntityHeaders newValues) {
        try {
            return entity(entity.body(), merge(entity.headers(), newValues));
        } catch (IOException e) {
            throw WebException.internalError(e);
        }
    }

    /**
     * Merge two sets of headers.
     * 
     * @param existing headers
     * @param newValues headers to merge into existing
     * @return new EntityHeaders
     */
    public static EntityHeaders merge(EntityHeaders existing, EntityHeaders newValues) {
        // New headers come second, so one with the same lowercased name replaces the existing one
        // while keeping that header's original position.
        return new EntityHeadersImpl(Iterators.sequence(Iterators.iterator(headers(existing), headers(newValues))));
    }

    /**
     * Create a string representation of the header.
     * 
     * @param h header
     * @return String
     */
    public static String string(EntityHeader h) {
        return h.name() + ": " + Iterables.join(h, ", ");
    }

    public static EntityHeaders suppress(EntityHeaders existing, CharSequence... toSuppress) {
        List<String> names = new ArrayList<String>(toSuppress.length);
        for (CharSequence name : toSuppress) {
            names.add(name.toString());
        }
        // Matching is case-insensitive, as described on the list overload.
        return suppress(existing, names);
    }

    /**
     * Suppresses the headers in the entity that have the same name (case insensitive) as the headers in toSuppress.
     * 
     * @param existing headers
     * @param toSuppress suppressed
     * @return new headers
     */
    public static EntityHeaders suppress(EntityHeaders existing, List<String> toSuppress) {
        List<EntityHeader> headers = new ArrayList<EntityHeader>();
        for (String name : existing) {
            // A name is dropped when any entry in toSuppress equals it, ignoring case.
            if (!Iterables.contains(toSuppress, Selectors.equalsIgnoreCase(name))) {
                headers.add(existing.header(name));
            }
        }
        return new EntityHeadersImpl(headers.iterator());
    }

    private Entities() {
    }

    /**
     * Null maps to -1; text that cannot be parsed throws an unchecked exception.
     */
    static long toDateLong(CharSequence value) {
        try {
            if (null == value) {
                return -1;
            }
            final Date d = RFC_822_FORMAT.get().parse(value.toString());
            return d.getTime();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    static int toInt(CharSequence value) {
        if (value == null) {
            return -1;
        }
        return Integer.parseInt(value.toString());
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread has its own; day and month names are
     * English whatever the default locale.
     */
    private static final ThreadLocal<DateFormat> RFC_822_FORMAT = ThreadLocal
            .withInitial(() -> new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US));

    private static class BufferedEntity implements Entity {

        /**
         * The source body is drained here at construction, so it cannot be read again afterwards.
         */
        private BufferedEntity(Entity entity) throws IOException {
            this.headers = entity.headers();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            StreamCopy.drain(entity.body(), bytes);
            this.bytes = bytes.toByteArray();
        }

        @Override
        public InputStream body() throws IOException {
            return new ByteArrayInputStream(bytes);
        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public EntityHeaders headers() {
            return headers;
        }

        private final EntityHeaders headers;
        private final byte[] bytes;

    }

}
