// Stand-in for the embedded store's mark of an entity class, stored in its own primary index.
package com.sleepycat.persist.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Entity {
	/**
	 * Stored with each record, so that mutations name the layout they apply to.
	 */
	int version() default 0;
}
