package oracle.dbtools.rt.json;

/**
 * A JSONEvent represents lexical symbols extracted from a JSON stream.
 */
public class JSONEvent {
    public enum Type {
        BOOLEAN_VALUE, 
        END_ARRAY, 
        END_OBJECT, 
        NULL_VALUE, 
        NUMERIC_VALUE, 
        PROPERTY_NAME,  
        START_ARRAY, 
        START_OBJECT, 
        STRING_VALUE
    }

    /**
     * end ']'
     */
    private static final JSONEvent END_ARRAY_EVENT = event( Type.END_ARRAY);
    /**
     *  '}'
     */
    private static final JSONEvent END_OBJECT_EVENT = event( Type.END_OBJECT);
    /**
     * false
     */
    private static final JSONEvent FALSE_VALUE_EVENT = new JSONEvent( Type.BOOLEAN_VALUE, false);

    /**
     * null
     */
    private static final JSONEvent NULL_VALUE_EVENT = event( Type.NULL_VALUE);
    
    /**
     * '['
     */
    private static final JSONEvent START_ARRAY_EVENT = event( Type.START_ARRAY);

    /**
     * start '{'
     */
    private static final JSONEvent START_OBJECT_EVENT = event( Type.START_OBJECT);
    /**
     *  true
     */
    private static final JSONEvent TRUE_VALUE_EVENT = new JSONEvent( Type.BOOLEAN_VALUE, true);


    private final Type type;
    /**
     * Null for the structural and null events; Boolean, Number or String otherwise; a property
     * name may be any CharSequence.
     */
    private final Object value;

    private JSONEvent(Type type, Object value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Returns the native boolean value.
     *
     * @throws ClassCastException if the value is not a boolean type
     */
    public boolean booleanValue() {
        // Throws NullPointerException for events whose value is null.
        return ((Boolean) value).booleanValue();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        JSONEvent other = (JSONEvent) obj;
        if (type == null) {
            if (other.type != null)
                return false;
        }
        else if (!type.equals(other.type))
            return false;
        if (value == null) {
            if (other.value != null)
                return false;
        }
        else if ( value instanceof CharSequence && other.value instanceof CharSequence )
            return equals( (CharSequence) value,(CharSequence) other.value);
        else if( !value.equals(other.value) )
        	return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (type == null ? 0 : type.hashCode());
        // Text is hashed as a String, as equals compares it, so events whose text is held in
        // different CharSequence types hash alike.
        result = prime * result + (value == null ? 0 : value instanceof CharSequence ? value.toString().hashCode() : value.hashCode());
        return result;
    }

    /**
     * Returns the native type value.
     *
     * @throws ClassCastException if the value is not a number type
     */
    public Number numberValue() {
        return (Number) value;
    }

    /**
     * Returns the property name symbol (a String)
     */
    public String propertyName() {
        // Throws NullPointerException for events whose value is null.
        return value.toString();
    }

    /**
     * Returns the native String value.
     *
     * @throws ClassCastException if the value is not a String type
     */
    public String stringValue() {
        return (String) value;
    }

    @Override
    public String toString() {
        return "JSONEvent [type=" + type + ", value=" + value + "]";
    }

    /**
     * The type of the event.
     *
     * @return The Type.
     */
    public Type type() {
        return type;
    }
    
    private boolean equals( CharSequence value, CharSequence otherValue ) {
    	return value.toString().equals( otherValue.toString() );
    }

    /**
     * Return the END_ARRAY event.
     */
    public static JSONEvent endArray() {
        return END_ARRAY_EVENT;
    }

    /**
     * Return the END_OBJECT event.
     */
    public static JSONEvent endObject() {
        return END_OBJECT_EVENT;
    }

    /**
     * Return the FALSE event type.
     */
    public static JSONEvent falseValue() {
        return FALSE_VALUE_EVENT;
    }

    /**
     * Return the NULL event.
     */
    public static JSONEvent nullValue() {
        return NULL_VALUE_EVENT;
    }
    
    /**
     * Create a number value. Integer values are widened to Long.
     * @param value The number value.
     * @return A NUMERIC_VALUE event.
     */
    public static JSONEvent numericValue( Number value) {
    	// Widening Integer to Long makes numeric events from int and long input compare equal;
    	// other Number types are kept as given.
    	if ( value instanceof Integer) value = new Long( ((Integer)value).longValue());
    	return new JSONEvent( Type.NUMERIC_VALUE, value);
    }

    /**
     * Return a PROPERTY_NAME event.
     * @param name The name of the property.
     * @return PROPERTY_NAME event
     */
    public static JSONEvent propertyName( CharSequence name) {
        return new JSONEvent(Type.PROPERTY_NAME, name);
    }
    

    /**
     * Return the START_ARRAY event.
     */
    public static JSONEvent startArray() {
        return START_ARRAY_EVENT;
    }

    /**
     * Return the START_OBJECT event.
     */
    public static JSONEvent startObject() {
        return START_OBJECT_EVENT;
    }
    

    /**
     * Return the STRING_VALUE event.
     */
    public static JSONEvent stringValue(CharSequence value) {
        // The text is copied into a String so later changes to a mutable CharSequence do not alter
        // the event.
        return new JSONEvent(Type.STRING_VALUE, value.toString());
    }

    /**
     * Return the TRUE type.
     */
    public static JSONEvent trueValue() {
        return TRUE_VALUE_EVENT;
    }
    
    private static JSONEvent event(Type type) {
    	return new JSONEvent( type, null);
    }

}
