/*
 * A named header with one or more string values, plus date and integer readings.
 */
package oracle.dbtools.rt.entity;

public interface EntityHeader extends Comparable<EntityHeader>, Iterable<String> {
    long dateValue();
    int intValue();
    String name();
    String value();
    Iterable<String> values();
}
