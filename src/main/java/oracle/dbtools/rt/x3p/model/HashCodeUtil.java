package oracle.dbtools.rt.x3p.model;

import java.lang.reflect.Array;

/**
 * Builds hash codes field by field.
 */
public final class HashCodeUtil {

  private HashCodeUtil() {
  }

  /**
   * Folds a value into a running hash; arrays are folded element by element and null counts as 0.
   * 
   * @param seed the hash so far
   * @param value the value to add
   * @return the new hash
   */
  public static int hash(int seed, Object value) {
    // Null and non-arrays take one step. For example, hash(17, "a") = 37 * 17 + 97 = 726.
    if (value == null || !value.getClass().isArray()) {
      return PRIME * seed + (value == null ? 0 : value.hashCode());
    }
    int result = seed;
    // Nested arrays recurse, and an empty array leaves the seed unchanged. Array.get boxes
    // primitives, so an int[] element hashes as an Integer.
    for (int i = 0, n = Array.getLength(value); i < n; i++) {
      result = hash(result, Array.get(value, i));
    }
    return result;
  }

  private static final int PRIME = 37;

}
