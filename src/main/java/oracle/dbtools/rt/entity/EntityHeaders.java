package oracle.dbtools.rt.entity;

/**
 * Headers looked up by name ignoring case; iteration yields the header names.
 */
public interface EntityHeaders extends Iterable<String>, Comparable<EntityHeaders> {

    /**
     * @return the header with that name, or null when absent
     */
    EntityHeader header(CharSequence name);

}
