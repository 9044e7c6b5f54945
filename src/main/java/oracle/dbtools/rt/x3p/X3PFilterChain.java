package oracle.dbtools.rt.x3p;

/**
 * Applies a sequence of {@link X3PFilter}s to the events of readers.
 */
public interface X3PFilterChain {

  /**
   * @param readers the readers whose events are filtered, in order
   * @return a reader of the filtered events
   */
  X3PReader filter(Iterable<X3PReader> readers);

}
