// Stand-in for the embedded store's mark of a secondary key field, optionally a foreign key to another entity.
package com.sleepycat.persist.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SecondaryKey {
	Relationship relate();

	/**
	 * The entity class whose primary key this field holds; void for none.
	 */
	Class<?> relatedEntity() default void.class;

	DeleteAction onRelatedEntityDelete() default DeleteAction.ABORT;
}
