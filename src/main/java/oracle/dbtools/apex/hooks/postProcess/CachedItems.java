package oracle.dbtools.apex.hooks.postProcess;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.Header;
import oracle.dbtools.apex.HeaderUtils;
import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;
import oracle.dbtools.apex.cache.CacheFile;
import oracle.dbtools.apex.cache.CacheInfo;
import oracle.dbtools.apex.cache.CacheManager;
import oracle.dbtools.apex.hooks.IPostProcessor;
import oracle.dbtools.apex.hooks.IPreProcessor;
import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.apex.utilities.Closeables;

/**
 * Serves a download from the cache before the request runs, and stores downloads in the cache
 * after it, keyed by request URI plus query string.
 */
public class CachedItems implements IPostProcessor, IPreProcessor {
	/**
	 * HTTP date pattern used to parse If-Modified-Since; it is parsed with English day and month
	 * names, whatever the default locale.
	 */
	private final static String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";

	private String requestPath(HttpServletRequest req) {
		// The query string is appended after a "?", so "/a" with "b=1" gives the key "/a?b=1".
		StringBuilder b = new StringBuilder(req.getRequestURI());
		String qs = req.getQueryString();
		if (qs != null) {
			b.append('?').append(qs);
		}
		return b.toString();
	}

	/** If file download, write to disk, and cache if <tt>ctx.isCacheFiles() is true</tt>.
	 *  @return {@link STATUS#HANDLED} if file download, {@link STATUS#DECLINED} otherwise
	 */
	@Override
	public STATUS postProcess(ModApexContext ctx, OWAResults results) {
		if (ctx.getOWA().isFileDownload()) {
			if (ctx.isDebug()) {
				ctx.debug("\n CachedItems.postProcess() File Download\n");
			}
			String tempFileName = null;

			boolean cache = false;
			try {
				String requestPath = requestPath(ctx.getHttpServletRequest());
				// A download without page results has no headers to keep with it, and is not cached.
				if(requestPath != null && results != null && ctx.isCacheFiles() && CacheManager.getInstance().isCachingAllowed(ctx.getHttpServletRequest().getRequestURI())) {
					cache = true;

					// If the response contains a no-cache header then do not cache the file
					ArrayList<Header> headers = results.getHeaders();
					for (Header h : headers) {
						// A Cache-Control header whose value holds no-cache stops caching.
						if (h.getName().equalsIgnoreCase("Cache-Control") && h.getValue().toLowerCase().contains("no-cache")) {
							cache = false;
						}
					}

				}
				if(cache) {
					tempFileName = CacheFile.getCacheTempFileName();    // download into the cache area instead of a plain temp file
				}
				// A null name makes downloadFile choose its own location; a cache temp name makes
				// the file usable by the cache.
				File tmpFile = ctx.getOWA().downloadFile(tempFileName);
				ctx.getHttpServletResponse().setStatus(HttpServletResponse.SC_OK); // TODO get from APEX
				if(cache) {
					String uri = ctx.getHttpServletRequest().getRequestURI();
					// Text after the last "/" of the URI; with no slash, lastIndexOf gives -1 and
					// the whole URI is used.
					String procName = uri.substring(uri.lastIndexOf("/") + 1);
					CacheManager.getInstance().add(requestPath, tmpFile, results.getHeaders(), procName);
				}
			} catch (IOException e) {
				// TODO log and handle better
				e.printStackTrace();
			}
			// HANDLED is returned even when the download or caching threw IOException.
			return STATUS.HANDLED;
		} else {
			return STATUS.DECLINED;
		}
	}

	/**
	 * Looks to see if there is a cached file to download.
	 * Returns STATUS.HANDLED if it handles the 
	 * request and sends a stream of bytes to the browser.
	 * Otherwise it returns STATUS.DECLINED.
	 */
	@Override
	public STATUS preProcess(ModApexContext ctx){
		// Both a 304 answer and a full stream of the cached file come back as HANDLED, so both end
		// with status 304.
		STATUS ret = streamFile(ctx);
		// TODO this is an APEX only thing.  Setting to not modified
		// This will need to be removed when we take over responsesibility for serving the file
		if (ret == STATUS.HANDLED){
			ctx.getHttpServletResponse().setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		}
		return ret;
	}

	private STATUS streamFile(ModApexContext ctx) {
		STATUS ret = STATUS.DECLINED;
		String requestPath = requestPath(ctx.getHttpServletRequest());
		CacheManager _cacheMgr = CacheManager.getInstance();
		// A null file in the cache entry falls through as DECLINED so the request runs normally.
		if(requestPath != null && _cacheMgr.isKeyFound(requestPath)) {
			if (ctx.isDebug()) {
				ctx.debug("\n CachedItems.preProcess() File Download\nFound path: " + requestPath);
			}
			CacheInfo cacheInfo = _cacheMgr.getCacheInfo(requestPath);
			File file = cacheInfo.getFile();
			if(file==null) {
				return ret;
			}
			String modifiedSince = ctx.getHttpServletRequest().getHeader("if-modified-since");
			if (modifiedSince != null) {
				SimpleDateFormat sf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
				try {
					Date d = sf.parse(modifiedSince);
					// A 304 is sent only when the parsed date equals the stored time to the
					// millisecond; since the format has whole seconds, a stored time with a
					// nonzero millisecond part never matches.
					if (d.getTime() == cacheInfo.getLastModified()) {
						ctx.getHttpServletResponse().setStatus(HttpServletResponse.SC_NOT_MODIFIED);
						return STATUS.HANDLED;
					}
				} catch (ParseException e) {
					// not fatal, the cached file is streamed instead
					ctx.debug(e.getLocalizedMessage());
				}
			}

			BufferedInputStream in = null;
			try{
				// Cached headers are applied before any body bytes are written, since headers
				// cannot change once the body is committed.
				HeaderUtils.processResponseHeaders(_cacheMgr.getResponseHeaders(requestPath), ctx);
				in = new BufferedInputStream(new FileInputStream(file));
				byte[] buff = new byte[8192];
				int cnt = -1;
				while ((cnt = in.read(buff)) != -1) {
					// Only cnt bytes are written because the last read may fill just part of the
					// buffer.
					ctx.write(buff, cnt);
				}
				// Reached only when the whole file was written; a read failure leaves DECLINED
				// after partial output.
				ret = STATUS.HANDLED;
			} catch (FileNotFoundException e) {
				// Todo ERROR LOGGING
				e.printStackTrace();
			} catch (IOException e) {
				// TODO Error logging
				e.printStackTrace();
			} finally {
				Closeables.close(in, ctx);
			}
		}
		return ret;
	}

}
