/*
 * Runtime annotation holding a name, a value and an optional type; ServiceLocator collects each
 * name and value into a property map.
 */
package oracle.dbtools.rt.service.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Property {
	
	public abstract String name();
	
	public abstract String type() default "";
	
	public abstract String value();

}
