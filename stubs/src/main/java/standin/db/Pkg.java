// Stand-in database: base of the classes that play PL/SQL packages (see Packages).
package standin.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One instance per session and package class; its fields are the package state of the session.
 */
public abstract class Pkg {
	/** The session this package state belongs to. */
	protected Session session;

	/**
	 * Marks a public method as a PL/SQL procedure (void) or function, and gives its parameter
	 * list in PL/SQL, one declaration per Java parameter, e.g.
	 * {@code "p_name varchar2, p_values owa.vc_arr default owa.empty_vc_arr, p_count in out number"}.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Plsql {
		String value() default "";

		/** The PL/SQL return type of a function. */
		String returns() default "";
	}

	/** The Java parameter of an OUT or IN OUT argument: holds the value going in and coming out. */
	public static final class Ref<T> {
		public T value;
	}
}
