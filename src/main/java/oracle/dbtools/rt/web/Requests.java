package oracle.dbtools.rt.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.dbtools.apex.utilities.Text;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.uri.URIs;
import oracle.dbtools.rt.util.NullOrEmpty;
import oracle.dbtools.rt.util.Pair;

/**
 * Static helpers that adapt a servlet request into a RequestEntity; the path, method, base and
 * user are carried as X-APEX-* entity headers.
 */
public final class Requests {
	
	private Requests() {
	}

	/**
	 * Determine whether the specified content type matches one of the acceptable
	 * types.
	 */
	public static void acceptable(ContentType contentType, ContentType ... acceptable) {
		// Fail if the request's content type does not match any of the specified
		// types
		if (!NullOrEmpty.nullOrEmpty(acceptable)) {
			if (!ContentType.matches(acceptable, contentType)) {
				throw WebException.unsupportedMediaType();
			}
		}
	}

	/**
	 * Determine whether the request content type matches one of the acceptable
	 * types.
	 */
	public static void acceptable(RequestEntity request, ContentType ... acceptable) {
		acceptable(request.contentType(), acceptable);
	}

	/**
	 * @return a pair of which the left element is the request path and the right
	 *         element the query string without the separating '?' character. The
	 *         query string may be <code>null</code> if no query string is present.
	 */
	public static Pair<String, String> pathAndQuery(RequestEntity request) {
		// The path may carry a query string, split at its first '?' only, since the decoded query
		// may hold another. A path ending in '?' yields an empty query.
		String path = request.path();
		String[] segments = path.split("\\?", 2);
		if (segments.length == 1) {
			return Pair.pair(path, null);
		}
		return Pair.pair(segments[0], segments[1]);
	}

	/**
	 * @return a flag indicating whether the specified request is an HTML form
	 *         request
	 */
	public static boolean isHtmlForm(RequestEntity request) {
		return FORM_DATA.matches(request.contentType());
	}
	
	/**
	 * @return any HTML form fields associated with the specified request
	 */
	public static List<Pair<String, Object>> formFields(RequestEntity request) {
		// Form fields exist only on wrapped requests; any other RequestEntity reports an empty
		// list.
		if (request instanceof RequestEntityWrapper) {
			RequestEntityWrapper wrapper = (RequestEntityWrapper) request;
			return wrapper.formFields;
		} else {
			return Collections.<Pair<String, Object>> emptyList();
		}
	}

	/**
	 * @return a request which may be used to forward the specified base request
	 *         to the specified path
	 */
	public static RequestEntity forward(RequestEntity request, CharSequence path, boolean forceGet, EntityHeaders additionalHeaders) {
		// Construct entity headers from the original request entity plus
		// the specified path
		EntityHeaders headers = request.headers();
		// The request must be a RequestEntityWrapper, or the cast below throws ClassCastException.
		// The forwarded path headers are merged last, after any additional headers.
		if (additionalHeaders != null) {
			headers = Entities.merge(request.headers(), additionalHeaders);
		}
		headers = Entities.merge(headers, forwardedPath(request, path, forceGet));
		// A forwarded request never carries the original body; it always gets an empty stream.
		Entity forwardedEntity = Entities.entity(StreamCopy.emptyStream(),
				headers);
		return new RequestEntityWrapper(forwardedEntity,
				((RequestEntityWrapper)request).req);
	}

	/**
	 * Merge any changes in the specified request body and headers into the
	 * existing request
	 */
	public static RequestEntity merge(RequestEntity existing, Entity updated)
			throws IOException {
		// The body is always taken from the updated entity; only the headers are merged with the
		// existing request. The existing request must also be a RequestEntityWrapper.
		Entity mergedEntity = Entities.entity(updated.body(),
				Entities.merge(existing.headers(), updated.headers()));
		return new RequestEntityWrapper(mergedEntity,
				((RequestEntityWrapper)existing).req);
	}

	/**
	 * @return a request wrapping the specified HTTP servlet request
	 */
	public static RequestEntity request(HttpServletRequest request) throws IOException {
		Entity entity = Entities.entity(request.getInputStream(), headers(request));
		return new RequestEntityWrapper(entity, request);
	}

	private static String base(HttpServletRequest req) {
		try {
			URI uri = new URI(req.getScheme(), null, req.getServerName(),
					req.getServerPort(), req.getContextPath(), null, null);
			return uri.toString() + '/';
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	private static String documentBase(String base, String path) {
		URI context = URIs.create(base);
		URI absoluteUri = URIs.resolve(context, path);
		URI documentBase = absoluteUri.resolve("./");
		return documentBase.toString();
	}

	private static EntityHeaders forwardedPath(RequestEntity request,
			CharSequence path, boolean forceGet) {
		CharSequence[] values = null;

		// forceGet also overrides the method header, so the forward is treated as a GET whatever
		// the original method was.
		if (forceGet) {
			values = new CharSequence[] { "X-APEX-METHOD", HttpMethod.GET,
					"X-APEX-PATH", path, "X-APEX-DOC-BASE",
					documentBase(request.base(), path.toString()) };
		} else {

			values = new CharSequence[] { "X-APEX-PATH", path, "X-APEX-DOC-BASE",
					documentBase(request.base(), path.toString()) };
		}
		return Entities.headers(values);
	}

	private static EntityHeaders headers(HttpServletRequest request) {
		String mediaType = request.getHeader(HttpHeader.CONTENT_TYPE.toString());
		ContentType contentType = null;
		// Without a charset parameter the default encoding applies. When one is present, it is
		// removed from the content type and carried only in X-APEX-CHARSET.
		String charset = Text.defaultEncoding();
		if (mediaType != null) {
			contentType = ContentType.contentType(mediaType);
			String charsetParameter = contentType.parameter("charset");
			if (charsetParameter != null) {
				contentType = contentType.removeParameter("charset");
				charset = charsetParameter;
			}
		}
		// Headers listed in ApexHeaders.ALL are suppressed from the incoming request before the
		// computed values are merged in. The document base uses the undecoded query, while
		// X-APEX-PATH uses the decoded one.
		return Entities.merge(Entities.suppress(
				new HTTPRequestEntityHeaders(request), ApexHeaders.ALL),
				Entities.headers("X-APEX-METHOD", request.getMethod(), "X-APEX-BASE",
						base(request), "X-APEX-PATH", path(request),
						"X-APEX-CHARSET", charset, "X-APEX-DOC-BASE",
						documentBase(base(request), path(request, false)),
						"X-APEX-USER", getRemoteUser(request), 
						HttpHeader.CONTENT_TYPE, contentType));
	}

	private static String getRemoteUser(HttpServletRequest request) {
		return request.getRemoteUser();
	}

	private static String path(HttpServletRequest req) {
		return path(req, true);
	}

	/**
	 * Return a path including an (optionally decoded) query portion
	 */
	private static String path(HttpServletRequest req, boolean decode) {
		try {
			StringBuilder path = new StringBuilder();

			String servletPath = req.getServletPath();
			if (servletPath.startsWith("/")) {
				path.append(servletPath.substring(1));
			}
			String pathInfo = req.getPathInfo();
			if (pathInfo != null) {
				// the slash that parts it from a servlet path is kept
				if (pathInfo.startsWith("/") && path.length() == 0) {
					path.append(pathInfo.substring(1));
				} else {
					path.append(pathInfo);
				}
			}
			String queryString = req.getQueryString();
			if (queryString != null) {
				if (decode) {
					queryString = URLDecoder.decode(queryString, Text.defaultEncoding());
				}
				path.append('?');
				path.append(queryString);
			}
			return path.toString();
		} catch (UnsupportedEncodingException e) {
			throw WebException.internalError(e);
		}
	}

	public static final ContentType FORM_DATA = ContentType.contentType("application/x-www-form-urlencoded");

	private static final class RequestEntityWrapper implements RequestEntity {

		/**
		 * Form fields are captured once, at construction, from the servlet parameter map.
		 */
		private RequestEntityWrapper(Entity entity, HttpServletRequest req) {
			this.entity = entity;
			this.req = req;
			this.formFields = formFields(req.getParameterMap());
		}

		/**
		 * @see RequestEntity#verifySecurityConstraint(SecurityConstraint)
		 */
		public void verifySecurityConstraint(SecurityConstraint securityConstraint) {
			// A failed secure check reports not-found rather than forbidden. A missing user
			// reports the SSO variant of unauthorized.
			if (securityConstraint != SecurityConstraint.NONE) {
				// Verify that secure access constraint is respected, if
				// applicable
				if (securityConstraint == SecurityConstraint.SECURE
						|| securityConstraint == SecurityConstraint.SECURE_AND_AUTHENTICATED) {
					if (!req.isSecure()) {
						throw WebException.notFound();
					}
				}
				// Verify that authentication constraint is respected, if
				// applicable
				if (securityConstraint == SecurityConstraint.AUTHENTICATED
						|| securityConstraint == SecurityConstraint.SECURE_AND_AUTHENTICATED) {
					if (remoteUser() == null) {
						throw WebException.notAuthorized(true);						
					}
				}
			}
		}

		/**
		 * @see RequestEntity#base()
		 */
		public String base() {
			// Each accessor below returns null when its header is absent.
			EntityHeader h = entity.headers().header("X-APEX-BASE");
			if (h == null) {
				return null;
			}
			return h.value();
		}

		/**
		 * @see RequestEntity#body()
		 */
		public InputStream body() throws IOException {
			return entity.body();
		}

		/**
		 * @see RequestEntity#close()
		 */
		public void close() throws IOException {
			entity.close();
		}

		/**
		 * @see RequestEntity#contentType()
		 */
		public ContentType contentType() {
			EntityHeader h = entity.headers().header(HttpHeader.CONTENT_TYPE);
			if (h == null) {
				return null;
			}
			return ContentType.contentType(h.value());
		}

		/**
		 * @see RequestEntity#documentBase()
		 */
		public String documentBase() {
			EntityHeader h = entity.headers().header("X-APEX-DOC-BASE");
			if (h == null) {
				return null;
			}
			return h.value();
		}

		/**
		 * @see RequestEntity#headers()
		 */
		public EntityHeaders headers() {
			return entity.headers();
		}

		/**
		 * @see RequestEntity#method()
		 */
		public String method() {
			EntityHeader h = entity.headers().header("X-APEX-METHOD");
			if (h == null) {
				return null;
			}
			return h.value();
		}

		/**
		 * @see RequestEntity#path()
		 */
		public String path() {
			EntityHeader h = entity.headers().header("X-APEX-PATH");
			if (h == null) {
				return null;
			}
			return h.value();
		}

		/**
		 * @see RequestEntity#remoteUser()
		 */
		public String remoteUser() {
			EntityHeader h = entity.headers().header("X-APEX-USER");
			if (h == null) {
				return null;
			}
			return h.value();
		}

		/**
		 * @return a display string for this request
		 */
		public String toString() {
			return entity.toString();
		}

		/**
		 * Produces one pair per value, so a repeated name yields several pairs. A null map yields
		 * an empty list.
		 */
		private static List<Pair<String, Object>> formFields(Map<String, String[]> parameters) {
			List<Pair<String, Object>> formFields = new ArrayList<Pair<String, Object>>();
			if (parameters != null) {
				for (String name : parameters.keySet()) {
					String[] values = parameters.get(name);
					for (String value : values) {
						formFields.add(Pair.<String, Object> pair(name, value));
					}
				}
			}
			return formFields;
		}
		
		private final Entity entity;
		private final HttpServletRequest req;
		private final List<Pair<String, Object>> formFields;
		
	}

}
