/*
 * Holds a value that can be assigned exactly once: reading before assignment and assigning a
 * second time both throw IllegalStateException.
 */
package oracle.dbtools.apex.utilities;

public class SetOnce<T> {

    public T get() {
        if (!set) {
            throw new IllegalStateException("value is not yet set");
        }
        return value;
    }

    public void set(T value) {
        if (!set) {
            this.value = value;
            set = true;
        } else {
            throw new IllegalStateException("value cannot be set more than once");
        }
    }

    /**
     * Does not check the flag, so an unset holder prints "null".
     */
    @Override
    public String toString() {
        return value == null ? "null" : value.toString();
    }

    /**
     * Kept apart from value so that null counts as a real assignment.
     */
    private boolean set = false;
    private T value;

}
