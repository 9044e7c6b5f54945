/*
 * Each test starts a fresh web application with its own security settings and checks one status
 * per path through statuses: 403 for a request the settings deny, 404 for an unknown procedure,
 * 200 for one that runs.
 */
package oracle.dbtools.apex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import oracle.dbtools.rt.web.WebApp;

/** Request security: which requests each setting lets through, and what a denial answers. */
public class RequestSecurityTest {

	/** Asserts the status of each path, path and status alternating. */
	private static void statuses(WebApp app, Object... expected) throws Exception {
		// Steps by two; an odd count of arguments fails on the missing status, and the path
		// doubles as the assertion message.
		for (int i = 0; i < expected.length; i += 2) {
			assertEquals((String) expected[i], expected[i + 1], app.get((String) expected[i]).statusCode());
		}
	}

	@Test
	public void theDefaultExclusionListDeniesTheToolkitsPackages() throws Exception {
		try (WebApp app = new WebApp().configure()) {
			// Neither case nor a sys. schema prefix gets past the default list.
			statuses(app, "htp.p?cbuf=x", 403, "HTP.P?cbuf=x", 403, "owa_util.get_cgi_env?param_name=x", 403, "sys.htp.p?cbuf=x", 403, "no_such_proc", 404,
					"show_params?b=x", 200);
		}
		try (WebApp app = new WebApp().configure("apex.security.disableDefaultExclusionList", "true")) {
			statuses(app, "htp.p?cbuf=x", 200);
		}
	}

	@Test
	public void inclusionAndExclusionListsWithWildcards() throws Exception {
		try (WebApp app = new WebApp().configure("apex.security.disableDefaultExclusionList", "true", "apex.security.inclusionList", "show_*, htp.?",
				"apex.security.exclusionList", "show_param?")) {
			// ? stands for one character, so htp.? admits htp.p but not htp.print; show_param?
			// excludes show_params though show_* includes it; procedures on neither list are
			// denied.
			statuses(app, "htp.p?cbuf=x", 200, "show_log", 200, "show_params?b=x", 403, "htp.print?cbuf=x", 403, "redirect_to?p_url=x", 403, "f?p=100:1", 403);
		}
	}

	@Test
	public void theRequestValidationFunctionWithAndWithoutBinds() throws Exception {
		try (WebApp app = new WebApp().configure("apex.security.requestValidationFunction", "validate_request")) {
			statuses(app, "show_params?b=x", 200, "redirect_to?p_url=x", 403);
		}
		try (WebApp app = new WebApp().configure("apex.security.requestValidationFunction", "validate_request(:PROCNAME, :P_FLOW_ID)")) {
			// With binds the function sees the procedure and flow id, so flow 999 is denied while
			// flow 100 runs.
			statuses(app, "wwv_flow.show?p_flow_id=100&p_flow_step_id=1", 200, "wwv_flow.show?p_flow_id=999&p_flow_step_id=1", 403, "show_params?b=x", 200,
					"redirect_to?p_url=x", 403);
		}
	}
}
