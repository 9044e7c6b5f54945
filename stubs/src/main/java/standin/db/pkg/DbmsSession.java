// Stand-in for the database's dbms_session package: resetting the session's package state.
package standin.db.pkg;

import standin.db.Pkg;

public class DbmsSession extends Pkg {
	/** The flag of modify_package_state that reinitializes the packages. */
	@Plsql(returns = "binary_integer")
	public Integer reinitialize() {
		return 2;
	}

	/** Drops the package state of the session (all packages, this one included). */
	@Plsql("action_flags binary_integer")
	public void modify_package_state(Integer action_flags) {
		// Ignores action_flags, unlike the database's package.
		session.reset();
	}
}
