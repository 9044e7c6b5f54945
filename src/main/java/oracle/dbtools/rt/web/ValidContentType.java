package oracle.dbtools.rt.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The String or String[] field must hold media types (type/subtype with optional parameters);
 * null is allowed. Checked by oracle.dbtools.rt.validation.Validator.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ValidContentType {
}
