package oracle.dbtools.rt.json;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

import javax.xml.namespace.QName;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.rt.util.NullOrEmpty;
import oracle.dbtools.rt.util.Readers;
import oracle.dbtools.rt.web.WebException;

/**
 * Encode a series of JSON nodes and values to an output stream.
 * <p>
 * The JSONFormatter class supports an XML-like way of encoding the data.
 */
public class JSONFormatter implements Closeable {
		
	/**
	 * Use this to have the output be written to a StringBuilder (which does
	 * not throw IOException) or a Writer.
	 * 
	 * @param stream
	 *            The output stream (which may be a StringBuilder or Writer)
	 */
	public JSONFormatter(Appendable stream) {
		w = stream;
	}
	
    @Override
	public void close() throws IOException {
        Closeables.close(w);
	}


	/**
	 * Use to pair the start() method call.
	 */
	public void end() {
		// An unmatched end() on an empty stack writes nothing.
		if (false == state.isEmpty()) {
			state.pop();
			_closeBrace();
			// Marks the enclosing container, now on top of the stack, as having an element, so the
			// next sibling is preceded by a comma.
			hasPrevious( true);
		}
	}

	/**
	 * Use to pair the startArray() method call.
	 */
	public void endArray() {
		if (false == state.isEmpty()) {
			state.pop();
			_closeArray();
			hasPrevious( true);
		}
	}
	
	public void flush() {
		if ( w instanceof Flushable) {
			try {
				((Flushable) w).flush();
			} catch(IOException e) {
				throw WebException.internalError(e);
			}
		}
	}

	/**
	 * Write the property's name.
	 * <p>
	 * If the name has a prefix the prefix is extracted and a dollar sign is
	 * added. So <code>apex:detail</code> becomes
	 * <code>"apex$detail"</code>.
	 * 
	 * @param name
	 *            The text of the property. Can be used to represent an XML
	 *            element
	 */
	public void name(QName name) {
		// Writes a comma before this name if the current container already has an element.
		checkForPrevious( false);
		StringBuilder n = new StringBuilder();
		String prefix = name.getPrefix();
		String localPart = name.getLocalPart();
		if ( false == NullOrEmpty.nullOrEmpty( prefix)) 
		{
			n.append( prefix);
			n.append( "$");
		}
		n.append( localPart);
		_quote();
		_escape(n);
		_colon();
	}

	/**
	 * Write a name value pair..
	 * 
	 * @param name The name of the property
	 * @param value The property's value (a JSON string);
	 */
	public void property(QName name, CharSequence value) {
		name(name);
		value(value);
	}

	/**
	 * Begin a JSON object.
	 */
	public void start() {
		// A container nested after an earlier sibling needs a separating comma.
		if (false == state.isEmpty() && state.peek().hasPrevious) {
			_comma();
		}
		_openBrace();
		state.push(new NodeState(NodeState.Type.OBJECT));
	}

	/**
	 * Begin a JSON array.
	 */
	public void startArray() {
		if (false == state.isEmpty() && state.peek().hasPrevious) {
			_comma();
		}
		_openArray();
		state.push(new NodeState(NodeState.Type.ARRAY));
	}
	
	/**
	 * Convenience method for when an elements text is written
	 * @param text  The element's value
	 */
	public void text(CharSequence text) {
		property( TEXT, text);
	}
	
	public void value(Boolean value) {
		_value( value == null ? null : toReader(value));
	}
	
	public void value(CharSequence value) {
		// A null CharSequence is passed on to Readers.reader, whose behaviour with null decides
		// what is written.
		value( Readers.reader(value));
	}

	public void value(Number value) {
		// Throws NullPointerException on a null number.
		_value( Readers.reader( value.toString()));
	}
	
	public void value(Reader value) {
		// A null reader writes null.
		if ( value != null) {
			CharSequence encoded = JSONEncoder.encode( value);
			StringBuilder quoted = new StringBuilder( encoded.length() + 2);
			quoted.append( QUOTE);
			quoted.append(encoded);
			quoted.append( QUOTE);
			_value( Readers.reader( quoted));
		} else {
			_value( null);
		}
	}
	
	private void _closeArray() {
		print( "]");
	}
	
	private void  _closeBrace() {
		print( "}");
	}
	
	private void  _colon() {
		print( "\":");
	}
	
	private void  _comma() {
		print(",");
	}

	private void _escape(CharSequence r) {
		print( JSONEncoder.encode( Readers.reader(r)));
	}
	
	private void _null() {
		print( "null");
	}

	private void  _openArray() {
		print( "[");
	}

	private void  _openBrace() {
		print( "{");
	}
	
	
	private void  _quote() {
		print( QUOTE);
	}
	
	private void print(CharSequence s) {
		try {
			w.append(s);
		} catch(IOException e) {
			throw WebException.internalError(e);
		}
	}
	
	private void _value(Readable value) {
		// The comma check must come before the value is written.
		checkForPrevious( true);
		if ( value == null) {
			_null();
		} else {
			try {
				StreamCopy.drain(value, w);
			} catch(IOException e) {
				throw new RuntimeException(e);
			}
		}
		hasPrevious( true);
	}

	private void checkForPrevious(boolean withinArray) {
		boolean doComma = false;
		if (false == this.state.isEmpty()) {
			NodeState state = this.state.peek();
			if ( state.hasPrevious)
				doComma = true;
		}
		if ( doComma) {
			_comma();
			// Cleared so that writing the comma does not leave the container marked; _value sets
			// the flag again after the value.
			hasPrevious( false);
		}
	}
	
	private void hasPrevious(boolean value) {
		// At top level there is no container to mark.
		if ( false == state.isEmpty())
			state.peek().hasPrevious = value;
	}
	
	private Reader toReader(boolean value) {
		return value ? Readers.reader( "true") :  Readers.reader( "false");
	}

	private final Stack<NodeState> state = new Stack<NodeState>();
	private final Appendable w;

	
	private static final String QUOTE = "\"";
	/**
	 * The same "$t" key as JSONBuilder.TEXT, used for an element's text content.
	 */
	private static final QName TEXT = new QName( "$t");
	private static final class NodeState {
		
		NodeState(Type type) {
			this.type = type;
		}
		
		boolean hasPrevious = false;
		Type type;
		
		enum Type { ARRAY, OBJECT }
	}
		
}
