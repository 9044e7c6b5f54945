/*
 * Runtime class annotation read by ServiceLocator: provides picks the registered types, properties
 * become the provider's property map, and immediate marks providers for activation after setup.
 */
package oracle.dbtools.rt.service.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
	
	public abstract boolean immediate() default false;

	public abstract Property[] properties() default { }; 

	public abstract Class<?>[] provides() default { };

}
