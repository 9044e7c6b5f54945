/*
 * Keeps a header name and its non-null values in order, with the first value serving as the single
 * value. Dates are parsed through the shared RFC 822 parser and integers with Integer.parseInt.
 */
package oracle.dbtools.rt.entity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class EntityHeaderImpl implements EntityHeader {

    /**
     * Null values are skipped, so a header built only from nulls has no values and value() then
     * throws IndexOutOfBoundsException.
     */
    EntityHeaderImpl(CharSequence name, CharSequence... values) {
        this.name = name.toString();
        this.values = new ArrayList<String>(values.length);
        for (CharSequence value : values) {
            if (value != null) {
                this.values.add(value.toString());
            }
        }
    }

    /**
     * Compares lower-cased names first and only then the values.
     */
    @Override
    public int compareTo(EntityHeader h2) {
        return Entities.compareTo(this, h2);
    }

    @Override
    public long dateValue() {
        return toDateLong(value());
    }

    @Override
    public int intValue() {
        // A non-numeric first value throws NumberFormatException; "42" gives 42.
        return toInt(value());
    }

    @Override
    public Iterator<String> iterator() {
        return values().iterator();
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return Entities.string(this);
    }

    @Override
    public String value() {
        return values.get(0);
    }

    @Override
    public Iterable<String> values() {
        return values;
    }

    static long toDateLong(String value) {
        return Entities.toDateLong(value);
    }

    static int toInt(String value) {
        if (value == null) {
            return -1;
        }
        return Integer.parseInt(value);
    }

    private final String name;
    private final List<String> values;

}
