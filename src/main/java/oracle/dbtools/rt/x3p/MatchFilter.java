package oracle.dbtools.rt.x3p;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;

import oracle.dbtools.rt.util.Selector;
import oracle.dbtools.rt.util.Selectors;
import oracle.dbtools.rt.x3p.model.Behavioral;

/**
 * An abstract class that assumes that equality method to matched elements are
 * being applied. In tree analysis the start and end element events are being
 * tracked and the resolved {@link X3PPath fully qualified name value} is given as a parameter
 * to each events. An incoming {@link X3PSelector} value is being applied to the
 * context to encapsulate the filter method to determine when a group of
 * elements or a single element are turned into a new stream for processing.
 */
public abstract class MatchFilter extends X3PFilterAdaptor {

	/**
	 * The matching condition that dictates if a specific X3PPath value should
	 * be processed in the context of this instance.
	 */
	@Behavioral
	private final Selector<X3PSelector> condition;

	/**
	 * Creates an instance of this abstract class passing in the equality method
	 * to apply
	 * 
	 * @param condition
	 *          the matching condition to be used
	 */
	public MatchFilter(Selector<X3PSelector> condition) {
		this.condition = condition;
	}

	public MatchFilter(X3PPath... paths) {
		// Matches when the current element's path equals any of the given paths; an empty argument
		// list yields an or over nothing.
		this(Selectors.or(asList(paths)));
	}

	@Override
	public void characters(char[] ch, int start, int length, X3PFilter.Mutator mutator) {
		// Top of the stack is the innermost open element; it is null before the first start event.
		final X3PElement e = element();
		if (match(e)) {
			characters(e.getPath(), ch, start, length, mutator);
		}
	}

	@Override
	public void endElement(QName name, X3PFilter.Mutator mutator) {
		final X3PElement e = element();
		if (match(e)) {
			// The match runs before pop() so the subclass still sees the ending element's own
			// path.
			endElement(e.getPath(), mutator);
		}
		// Pops even when nothing matched, keeping both stacks balanced with start events.
		pop();
	}

	@Override
	public void startElement(QName name, X3PAttributes atts, X3PFilter.Mutator mutator) {
		final X3PElement e = push(name, atts);
		if (match(e)) {
			startElement(e.getPath(), atts, mutator);
		}
	}

	/**
	 * Intercepts character events forwarding the source of the events which are
	 * the fully qualified {@link X3PPath} value, the buffer and index position
	 * as well as its length. Used to collect and buffer character data for
	 * role-up reporting on the characters captured within an element.
	 * 
	 * @param path the XPath of the current location
	 * @param ch the character sequence holding the value
	 * @param offset the index starting position to read from
	 * @param length the number of chars to read from offset
	 * @param mutator allows subclasses to {@link X3PFilter.Mutator#before(Iterable)},
	 *          {@link X3PFilter.Mutator#after(Iterable)} or {@link X3PFilter.Mutator#suppress()}
	 *          XML streams
	 */
	protected void characters(X3PPath path, char[] ch, int offset, int length, X3PFilter.Mutator mutator) {
	}

	/**
	 * Captures the end element event which is the location where a completed value is given as
	 * input to a {@link MatchFilter}. Implemented by subclasses to respond to a completed fqn value on
	 * each end element.
	 * 
	 * @param path the XPath of the current location
	 * @param mutator allows subclasses to {@link X3PFilter.Mutator#before(Iterable)},
	 *          {@link X3PFilter.Mutator#after(Iterable)} or {@link X3PFilter.Mutator#suppress()}
	 *          XML streams
	 */
	protected void endElement(X3PPath path, X3PFilter.Mutator mutator) {
	}

	/**
	 * Captures the start element event providing the {@link X3PPath} value and any given
	 * {@link X3PAttributes attributes} for use in processing.
	 * 
	 * @param path the XPath of the current location
	 * @param atts optional named attributes found on element
	 * @param mutator allows subclasses to {@link X3PFilter.Mutator#before(Iterable)},
	 *          {@link X3PFilter.Mutator#after(Iterable)} or {@link X3PFilter.Mutator#suppress()}
	 *          XML streams
	 */
	protected void startElement(X3PPath path, X3PAttributes atts, X3PFilter.Mutator mutator) {

	}

	/**
	 * The abstract parser stack used to track the state of the current element
	 * and events at each start and end element.
	 */
	private final Stack<X3PElement> elements = new Stack<X3PElement>();
	
	/**
	 * Names of the open elements from root to current, used to build each element's full path.
	 */
	private final Stack<QName> path = new Stack<QName>();

	/**
	 * Peeks at the top of the {@link X3PElement} stack returning
	 * null if the stack is empty. The items on the top of the stack
	 * reflects the path context to filter matched items on each event.
	 * 
	 * @return the top element or null
	 */
	private X3PElement element() {
		if (elements.isEmpty()) {
			return null;
		}
		return elements.peek();
	}

	/**
	 * Executes the match applying the matching condition to the given selector.
	 * 
	 * @param path the current element to check
	 * @return true if the condition matches
	 */
	private boolean match(X3PSelector path) {
		return condition.apply(path);
	}
	
	/**
	 * Creates the current {@link X3PPath} value from the tracked names.
	 * 
	 * @return the constructed X3PPath
	 */
	private X3PPath path() {
		return new X3PPath(path);
	}

	/**
	 * Pops the stack resulting in path and element tracers to get its current value.
	 */
	private void pop() {
		if (!path.isEmpty()) {
			path.pop();
		}
		if (!elements.isEmpty()) {
			elements.pop();
		}
	}

	/**
	 * Pushes the event to the path and element tracing stacks resulting in a processing patterns
	 * to be balanced for the {@link MatchFilter} implementations.
	 * 
	 * @param name the qualified tag name found in the event
	 * @param attrs the element attributes if found
	 * @return the constructed X3PElement
	 */
	private X3PElement push(QName name, X3PAttributes attrs) {
		path.push(name);
		// The name is pushed first so the path built for the element includes its own name.
		return elements.push(new X3PElement(path(), attrs));
	}

	private static Iterable<Selector<X3PSelector>> asList(X3PPath... paths) {
		List<Selector<X3PSelector>> selectors = new ArrayList<Selector<X3PSelector>>();
		// Each path is itself a selector, so it can be combined directly without wrapping.
		for (X3PPath path : paths) {
			selectors.add(path);
		}
		return selectors;
	}

}
