// Stand-in for the embedded store's mark of the primary key field; a named sequence fills a key left 0 (or null).
package com.sleepycat.persist.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
	String sequence() default "";
}
