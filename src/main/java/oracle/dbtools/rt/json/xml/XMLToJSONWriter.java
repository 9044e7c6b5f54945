/*
 * Turns XML parse callbacks into JSON text in a StringBuilder that the caller drains with bytes()
 * and reset(). Each element becomes an object under the element's name, with namespace
 * declarations and attributes as its properties and its text written last. The profile decides
 * which paths repeat; these go under one name as an array, opened at the first of a run of
 * same-path siblings and closed when a different sibling or the parent's end follows. path holds
 * the open element names, and prevSibling holds the last closed child path for each open level.
 */
package oracle.dbtools.rt.json.xml;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;

import oracle.dbtools.rt.json.JSONFormatter;
import oracle.dbtools.rt.util.NullOrEmpty;
import oracle.dbtools.rt.util.StringBuilders;
import oracle.dbtools.rt.x3p.X3PAttribute;
import oracle.dbtools.rt.x3p.X3PAttributes;
import oracle.dbtools.rt.x3p.X3PHandlerAdaptor;
import oracle.dbtools.rt.x3p.X3PPath;

/**
 * The {@code XMLToJSONWriter} class transcodes from XML to JSON.
 */
public class XMLToJSONWriter extends X3PHandlerAdaptor { 

	XMLToJSONWriter(JSONProfile profile){
		this.profile = profile;
		reset();
	}

	public byte [] bytes() {
		this.w.flush();
		return StringBuilders.bytes(this.bytes);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Only text since the latest start-element is kept, because each start replaces the writer
		// and each end nulls it, so text around child elements is lost.
		if ( this.text != null ) {
			this.text.write(ch, start, length);
		}
	}

	@Override
	public void endDocument() {
		this.w.end();
		// Pops the level pushed by startDocument.
		if ( ! this.prevSibling.isEmpty() ) this.prevSibling.pop();
	}

	@Override
	public void endElement(QName name) {
		super.endElement(name);
		final X3PPath path = path();
		final X3PPath prevSibling = prevSibling();

		// prevSibling is now this element's last closed child; if that child repeats, its array is
		// still open and is closed before this object ends.
		if ( prevSibling != null && this.profile.hasMultipleElements(prevSibling) ) {
			this.w.endArray();
		} 
		
		// Drops this element's name and its own child level.
		if ( ! this.path.isEmpty() ) this.path.pop();
		if ( ! this.prevSibling.isEmpty() ) this.prevSibling.pop();

		if ( ! NullOrEmpty.nullOrEmpty(this.text) ) {
			this.w.flush();
			this.w.text(this.text.getBuffer());

		}

		this.w.end();
		text = null;
		
		// Records this element at the parent's level so the next sibling can tell whether it
		// continues the same array.
		prevSibling(path);
	}

	public void reset() {
		StringBuilders.reset(this.bytes);
	}


	@Override
	public void startDocument() {
		this.prevSibling.push(null);
		this.w.start();
	}

	@Override
	public void startElement(QName name, X3PAttributes atts) {
		super.startElement(name, atts);

		this.path.push(name);

		final X3PPath path = path();
		final X3PPath prevSibling = prevSibling();

		// Closes the previous run's array when a different element starts; the profile is given
		// null when there is no previous sibling.
		if ( !path.equals(prevSibling)  && this.profile.hasMultipleElements(prevSibling) ) {
			this.w.endArray();
		}
		// Example with b repeating in <a><b/><b/></a>: the first b opens "b":[, the second b sees
		// prevSibling a/b and adds only an object, and a's end closes the array.
		if ( this.profile.hasMultipleElements(path) && ! path.equals(prevSibling)  ) {
			this.w.name(name);
			this.w.startArray();
		}
		if ( ! this.profile.hasMultipleElements(path) ) {
			this.w.name(name);
		}

		this.w.start();
		
		// Prefix mappings reported before this start become xmlns or xmlns:prefix properties, then
		// are cleared so they apply to this element alone.
		for (Map.Entry<String,String> p: this.prefixes.entrySet()) {
			this.w.property(xmlns(p.getKey()), p.getValue());
		}
		this.prefixes.clear();
		for(X3PAttribute a : atts) {
			this.w.property(a.getName(), a.getValue());
		}

		this.text = new StringWriter();
		// New level for this element's children, initially with no previous sibling.
		this.prevSibling.push(null);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {
		this.prefixes.put(prefix, uri);
	}

	private X3PPath path() {
		return new X3PPath(this.path);
	}

	private X3PPath prevSibling() {
		X3PPath p = null;
		if ( ! this.prevSibling.isEmpty() ) {
			p = this.prevSibling.peek();
		}
		return p;
	}

	private void prevSibling(X3PPath path) {
		if ( this.prevSibling.size() > 0 ) {
			this.prevSibling.set(this.prevSibling.size()-1, path);
		}
	}

	private QName xmlns(String prefix) {
		// An empty or null prefix means the default namespace, written as a plain xmlns property.
		if ( NullOrEmpty.nullOrEmpty(prefix) ) {
			return new QName("xmlns");
		}
		return new QName(null, prefix, "xmlns");
	}

	/**
	 * Output buffer for w; bytes() reads it and reset() empties it.
	 */
	private final StringBuilder bytes = new StringBuilder();
	private final Stack<QName> path = new Stack<QName>();

	private final Map<String, String> prefixes = new LinkedHashMap<String, String>();

	private final Stack<X3PPath> prevSibling = new Stack<X3PPath>();
	private final JSONProfile profile;
	private StringWriter text = null;
	private final JSONFormatter w = new JSONFormatter(this.bytes);

}
