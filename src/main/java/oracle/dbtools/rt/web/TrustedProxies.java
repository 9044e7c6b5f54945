package oracle.dbtools.rt.web;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import oracle.dbtools.apex.admin.AdminManager;
import oracle.dbtools.apex.config.ApexConfig;

/**
 * Manages a list of trusted proxy servers, verifies connections are received
 * from them, and enforces any access restrictions for proxy identification headers.
 * 
 * TrustedProxies maintains a list of the trusted proxy hosts/servers and
 * acts as a gate-keeper to the application environment -- it wraps the Servlet Request
 * object and verifies access from any hosts on the trusted list.
 */
class TrustedProxies {

	/**
	 * Destroy proxy container, remove change listeners
	 */
	void destroy() {
		// remove the configListener
		ApexConfig.apexConfig().removeChangeListener(configListener);
	}

	/**
	 * Initialize proxy container, add change listeners
	 */
	void init() {

		// add the listener
		ApexConfig.apexConfig().addChangeListener(configListener);
	}
	
	/**
	 * verify that the current request is from a trusted proxy and wrap it
	 * 
	 * @param request
	 *            the original http servlet request
	 * @return request a wrapped request object
	 */
	HttpServletRequest validate(HttpServletRequest request) {
		// Throws bad-request when proxies are configured and the remote host is not one of them.
		return new TrustedServletRequest(request);
	}

	/**
	 * Watch for (re)configuration events.
	 */
	private final ApexConfig.ChangeListener configListener = new ApexConfig.ChangeListener() {
		/**
		 * @see ApexConfig.ChangeListener#apexConfigChanged(ApexConfig)
		 */
		public void apexConfigChanged(ApexConfig newConfig) {

			// create a new array of strings and add it to the instance var
			List<String> proxies = new ArrayList<String>();

			// iterate thru the proxies, add them
			String trusted = newConfig.get(AdminManager
					.getFullName("security.trustedProxies"));
			if (trusted != null) {
				// The regex strips whitespace around commas. Entries that are empty, as produced
				// by ",," or a leading comma, are skipped.
				for (String proxy : trusted.split("\\s*,\\s*")) {
					String trimmed = proxy.trim();
					// skip empty entries
					if (!trimmed.isEmpty()) {
						proxies.add(trimmed);

					}
				}
			}
			// now set the value
			setTrustedProxies(proxies);
		}
	};

	/** Set these proxies */
	protected void setTrustedProxies(final List<String> proxies) {
		// The whole list is swapped atomically, so a request sees either the old list or the new
		// one, never a partial list. Until the first configuration change, the list is empty.
		trustedProxies.set(proxies);
	}

	/** trusted proxy hosts */
	private AtomicReference<List<String>> trustedProxies = new AtomicReference<List<String>>(
			new ArrayList<String>());

	/** header carrying the remote user supplied by a trusted proxy */
	private static final String SSO_USER = "Proxy-Remote-User";

	/**
	 * A class that wraps the original HttpServletRequest. If the request is
	 * received from an authorized proxy server, then getRemoteUser should
	 * return the proxy username, otherwise it should fall back to the local
	 * request method
	 */
	private class TrustedServletRequest extends HttpServletRequestWrapper {

		/**
		 * @param request
		 *            the original request object
		 */
		TrustedServletRequest(HttpServletRequest request) {
			// The list is read once here, so a configuration change during the request does not
			// affect this wrapper.
			super(request);
			// get remote host from request
			final List<String> trusted = trustedProxies.get();
			String remoteHost = request.getRemoteHost();
			// An empty list disables both the host check and the header fallback.
			hasTrustedProxies = !trusted.isEmpty();

			if (hasTrustedProxies) {
				// Matching is by exact string equality against getRemoteHost(); there is no
				// pattern or range matching.
				if (!trusted.contains(remoteHost)) {
					throw WebException
							.badRequest(Reason.reason("badTrustedProxy", remoteHost
									+ " is not a trusted proxy"));
				}
			}
		}

		/**
		 * Replace the original remote user with one that comes from a trusted proxy
		 * 
		 * @see HttpServletRequestWrapper#getRemoteUser()
		 */
		@Override
		public String getRemoteUser() {

			// A user authenticated by the container always wins; the proxy header is consulted
			// only when it is null.
			String remoteUser = super.getRemoteUser();
			if (remoteUser == null && this.hasTrustedProxies) {
				remoteUser = super.getHeader(SSO_USER);
			}
			return remoteUser;
		}

		/**
		 * @see HttpServletRequestWrapper#toString()
		 */
		@Override
		public String toString() {
			return super.toString();
		}

		private final boolean hasTrustedProxies;
	}

}
