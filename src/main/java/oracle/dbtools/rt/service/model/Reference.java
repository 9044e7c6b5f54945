/*
 * Runtime annotation for fields; every element has a default, bound being true and the rest empty
 * strings or an empty property array, so a bare @Reference is valid.
 */
package oracle.dbtools.rt.service.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Reference {
	
	public abstract boolean bound() default true;

	public abstract String cardinality() default "";

	public abstract String component() default "";

	public abstract Property[] properties() default { };

	public abstract String type() default "";

	public abstract String value() default "";

}
