/*
 * Writes a short token for each filter event to a PrintStream, System.out by default, and appends
 * the same text to an internal buffer. SD and ED mark the document, SE and EE carry the element
 * name, and CH carries the text. SP and EP mark prefix mappings, and PI, SK and ST follow their
 * arguments. Each token ends with a space except ST. No method calls the mutator, so this filter
 * never suppresses events or adds streams.
 */
package oracle.dbtools.rt.x3p;

import java.io.PrintStream;

import javax.xml.namespace.QName;

import oracle.dbtools.rt.x3p.buffer.BufferHandle;

public class TraceFilter implements X3PFilter {

  public TraceFilter() {
    this(System.out);
  }

  public TraceFilter(PrintStream out) {
    this.out = out;
  }

  @Override
  public void characters(char[] ch, int start, int length, Mutator mutator) {
    print("CH(");
    print(new String(ch, start, length));
    print(") ");
  }

  @Override
  public void endDocument(Mutator mutator) {
    print("ED ");
  }

  @Override
  public void endElement(QName name, Mutator mutator) {
    print("EE(");
    print(name);
    print(") ");
  }

  @Override
  public void endPrefixMapping(String prefix, Mutator mutator) {
    print("EP(");
    print(prefix);
    print(") ");
  }

  @Override
  public void processingInstruction(String target, String data, Mutator mutator) {
    print("PI(");
    print(target);
    print(", ");
    print(data);
    print(") ");
  }

  @Override
  public void skippedEntity(String name, Mutator mutator) {
    print("SK(");
    print(name);
    print(") ");
  }

  @Override
  public void startDocument(Mutator mutator) {
    print("SD ");
  }

  @Override
  public void startElement(QName name, X3PAttributes atts, Mutator mutator) {
    print("SE(");
    print(name);
    print(") ");
  }

  @Override
  public void startPrefixMapping(String prefix, String uri, Mutator mutator) {
    print("SP(");
    print(prefix);
    print(", ");
    print(uri);
    print(") ");
  }

  @Override
  public void stream(BufferHandle stream, Mutator mutator) {
    print("ST(");
    // The stream is printed straight to out, so only the ST( and ) around it reach the events
    // buffer.
    out.print(stream);
    print(")");
  }

  private void print(CharSequence chars) {
    events.append(chars);
    out.print(chars);
  }

  /**
   * QName arguments come here; String arguments resolve to the CharSequence overload instead.
   */
  private void print(Object obj) {
    print(obj.toString());
  }

  private final StringBuilder events = new StringBuilder();

  private final PrintStream out;

  public static final X3PFilter FILTER = new TraceFilter();
}
