package oracle.dbtools.rt.uri;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The String field, when not null, must be a URI template: each brace encloses a parameter name
 * and the rest is a relative URI. Checked by oracle.dbtools.rt.validation.Validator.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ValidURITemplate {
}
