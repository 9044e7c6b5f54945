package oracle.dbtools.rt.x3p;

/**
 * How events are serialized: indented or not, with or without an XML declaration, and which
 * elements have their text written as CDATA sections.
 */
public class X3PWriterOptions {

  public X3PWriterOptions(boolean indent, boolean emitDecl) {
    // Uses an empty array, so cData() is never null for options built this way.
    this(indent, emitDecl, new X3PPath[0]);
  }

  /**
   * @param indent indent the output
   * @param emitDecl start the document with an XML declaration
   * @param cData the elements whose text is written as CDATA; the last segment of each path names
   *          the element
   */
  public X3PWriterOptions(boolean indent, boolean emitDecl, X3PPath... cData) {
    this.indent = indent;
    this.emitDecl = emitDecl;
    // The array is stored as given, so changes the caller makes to it show through cData().
    this.cData = cData;
  }

  public X3PPath[] cData() {
    return cData;
  }

  public boolean emitDecl() {
    return emitDecl;
  }

  public boolean indent() {
    return indent;
  }

  private final X3PPath[] cData;
  private final boolean emitDecl;
  private final boolean indent;

}
