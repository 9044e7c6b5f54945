package oracle.dbtools.rt.x3p;

/**
 * An element at a path with its attributes. As a selector it matches an element at the same path
 * that carries at least these attributes with the same values.
 */
public class X3PElement implements X3PSelector {

  public X3PElement(X3PPath path, X3PAttributes attrs) {
    this.path = path;
    this.attrs = attrs;
  }

  @Override
  public Boolean apply(X3PSelector x) {
    // A null attrs means only the path has to match, and any attributes are accepted.
    return path.apply(x) && (attrs == null || attrs.apply(x));
  }

  public X3PAttributes getAttrs() {
    return attrs;
  }

  public X3PPath getPath() {
    return path;
  }

  private final X3PAttributes attrs;
  private final X3PPath path;

}
