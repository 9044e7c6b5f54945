package oracle.dbtools.rt.util;

/**
 * The base interface for boolean functions/selection predicates.
 *
 */
public interface Selector<T> extends Transform<T, Boolean> {
}
