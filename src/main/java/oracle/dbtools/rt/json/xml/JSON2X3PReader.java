/*
 * Converts a stream of JSON parser events into a lazily assembled stream of XML events. The input
 * must be an object whose first property names the root element and holds an object. Each object
 * becomes an element, and its scalar properties become attributes. A property named $t becomes
 * text, nested objects become child elements, and an array becomes one repeated element per
 * object. A name such as p$local is split at $ into a prefix and a local name, resolved through
 * one Namespaces instance shared across the whole conversion.
 */
package oracle.dbtools.rt.json.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.dbtools.rt.json.JSONEvent;
import oracle.dbtools.rt.json.JSONReader;
import oracle.dbtools.rt.util.Iterators;
import oracle.dbtools.rt.util.PrimitiveTypes;
import oracle.dbtools.rt.x3p.Namespaces;
import oracle.dbtools.rt.x3p.X3PBuilder;
import oracle.dbtools.rt.x3p.impl.Event;

public abstract class JSON2X3PReader {

	/**
	 * Only the root property is consumed; any events after the root object's closing brace are
	 * left unread.
	 */
	public static Iterator<Event> transform(Iterator<JSONEvent> p) {
		Namespaces ns = new Namespaces();
		Iterator<Event> result = null;
		if ( p.hasNext() ) {
			JSONEvent e = p.next();
			if ( JSONEvent.Type.START_OBJECT == e.type() ) {
				e = p.next();
				if ( JSONEvent.Type.PROPERTY_NAME == e.type() ) {
					String name = e.propertyName();
					e = p.next();
					if ( JSONEvent.Type.START_OBJECT == e.type() ) {
						result = object(ns, name, p);
					} else {
						throw JSONReader.error(e.toString(), "{");
					}
				} else {
					throw JSONReader.error(e.toString(), "name");
				}
			} else {
				throw JSONReader.error(e.toString(), "{");
			}
		} else {
			throw JSONReader.eof("{");
		}

		return result;
	}

	/**
	 * Called just after START_ARRAY; each object becomes an element named after the array's
	 * property, so {"item":[{},{}]} yields two item elements. Scalars or arrays inside the array
	 * are rejected.
	 */
	private static Iterator<Event> array(Namespaces ns, String name, Iterator<JSONEvent> p) {
		List<Iterator<Event>> elements = new ArrayList<Iterator<Event>>();

		while ( p.hasNext() ) {
			JSONEvent e = p.next();
			switch (e.type()) {
			case END_ARRAY:
				return Iterators.sequence(elements.iterator());
			case START_OBJECT:
				elements.add(object(ns, name, p));
				break;
			default:
				throw JSONReader.error(e.toString(), "{,]");
			}
		}
		throw JSONReader.eof("]");
	}

	/**
	 * Called just after START_OBJECT; reads properties up to the matching END_OBJECT, recursing
	 * through p for nested objects and arrays so nesting is consumed depth first.
	 */
	private static Iterator<Event> object(Namespaces ns, String name, Iterator<JSONEvent> p) {
		ElementBuilder b = new ElementBuilder(ns, name);

		while ( p.hasNext() ) {
			JSONEvent e = p.next();

			switch (e.type()) {
			case END_OBJECT:
				return b.end();
			case PROPERTY_NAME:
				String propertyName = e.propertyName();
				String propertyValue = null;
				JSONEvent n = p.next();

				switch (n.type()) {
				// A null value adds neither an attribute nor text.
				case NULL_VALUE:
					propertyValue = null;
					break;
				case START_OBJECT:
					Iterator<Event> content = object(ns, propertyName, p);
					b.content(content);
					break;
				case STRING_VALUE:
					propertyValue = n.stringValue();
					break;
				case NUMERIC_VALUE:
					propertyValue = PrimitiveTypes.string(n.numberValue());
					break;
				case BOOLEAN_VALUE:
					propertyValue = PrimitiveTypes.string(Boolean.valueOf(n.booleanValue()));
					break;
				case START_ARRAY:
					b.content(array(ns, propertyName, p));
					break;
				// Any other value event is skipped without output.
				default:
					break;
				}
				if ( propertyValue != null ) {
					// A $t with a string, number or boolean becomes character data; a $t holding
					// an object or array is treated like any other name.
					if ( "$t".equals(propertyName) ) {
						b.content(propertyValue);
					} else {
						b.attribute(propertyName, propertyValue);
					}
				}

				break;
			default:
				throw JSONReader.error(e.toString(), "value", "}");
			}
		}
		throw JSONReader.eof("}");
	}


	/**
	 * Gathers one element's events. The constructor makes it the handler of ns and enters a
	 * namespace scope, and end() exits that scope. Prefix callbacks received meanwhile are split
	 * into events before and after the element.
	 */
	private static class ElementBuilder implements Namespaces.Handler {
		ElementBuilder(final Namespaces ns, final String name) {
			this.ns = ns;
			this.ns.handler(this);

			this.attrs = X3PBuilder.attributes();
			this.name = name(name);
			this.ns.enter();
		}

		@Override
		public void end(String prefix) {
			after.add(Event.endPrefixMapping(prefix));
		}

		@Override
		public void start(String prefix, String uri) {
			// Placed ahead of the start-element event, which end() appends afterwards.
			before.add(Event.startPrefixMapping(prefix, uri));				
		}

		void attribute(String name, String value) {
			this.attrs.attribute(name(name), value);
		}

		void content(final Iterator<Event> content) {
			this.content.add(content);
		}

		void content(String text) {
			// Text must come first: a $t after a nested object or array fails.
			if ( ! this.content.isEmpty() ) {
				throw JSONReader.error("child elements", "$t");
			}
			this.content.add(Iterators.iterator(new Event[] { Event.characters(text.toCharArray(), 0, text.length()) }));
		}

		Iterator<Event> end() {
			this.before.add(Event.startElement(name, attrs.build()));
			this.after.add(Event.endElement(name));
			this.ns.exit();

			// Output order: prefix mappings and the start element, then each child or text
			// iterator in property order, then the end element and any prefix endings.
			return Iterators.sequence(Iterators.iterator(new Iterator[] { before.iterator(), Iterators.sequence(content.iterator()), after.iterator() }));
		}

		private QName name(final String name) {
			// For example, "x$item" yields prefix x and local name item in x's namespace, while
			// "item" uses the default namespace; only the first two parts are used, so "a$b$c"
			// drops c.
			String[] t = name.split("\\$");

			if ( 1 == t.length ) {
				return new QName(this.ns.namespace(""), name);
			} else {
				return new QName(this.ns.namespace(t[0]), t[1], t[0]);
			}
		}

		private final List<Event> after = new ArrayList<Event>();
		private final X3PBuilder.AttributeBuilder attrs;
		private final List<Event> before = new ArrayList<Event>();
		private final List<Iterator<Event>> content = new ArrayList<Iterator<Event>>();
		private final QName name;
		private final Namespaces ns; 
	}
}
