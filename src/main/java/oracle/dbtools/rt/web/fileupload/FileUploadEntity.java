/*
 * Parses a request entity as a multipart body with the commons-fileupload streaming API and
 * exposes its parts as an iterable of FileItemStream. The entity is wrapped once in an
 * EntityRequestContext, which the library reads from. Iteration goes through MultipartIterator,
 * which turns the library's checked exceptions into WebException: a format error becomes a bad
 * request with reason "multipart", and any other failure becomes an internal error.
 * isMultipartContent decides beforehand, from headers alone, whether a request should take this
 * path.
 */
package oracle.dbtools.rt.web.fileupload;

import java.io.IOException;
import java.util.Iterator;

import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.WebException;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;

public class FileUploadEntity extends FileUpload implements Iterable<FileItemStream> {
	private final EntityRequestContext entity;
	
	private FileUploadEntity(Entity entity) {
		this.entity = new EntityRequestContext(entity);
	}

	@Override
	public Iterator<FileItemStream> iterator() {
		try {
			// Each call asks the library for a new item iterator over the same wrapped entity.
			return new MultipartIterator(super.getItemIterator(entity));
		} catch (FileUploadException e) {
			throw WebException.badRequest(Reason.reason("multipart", e.getMessage()));
		} catch (IOException e) {
			throw WebException.internalError(e);
		}
	}

	/**
	 * Adapts FileItemIterator, whose hasNext and next throw checked exceptions, to the plain
	 * Iterator contract.
	 */
	private final class MultipartIterator implements Iterator<FileItemStream> {
		private final FileItemIterator itemIterator;

		public MultipartIterator(FileItemIterator itemIterator) {
			this.itemIterator = itemIterator;
		}

		@Override
		public boolean hasNext() {
			// Parsing is lazy, so read or format failures surface here and in next(); a malformed
			// body is a bad request, as in iterator(), and other failures are internal errors.
			try {
				return itemIterator.hasNext();
			} catch (FileUploadException e) {
				throw WebException.badRequest(Reason.reason("multipart", e.getMessage()));
			} catch (Exception e) {
				throw WebException.internalError(e);
			}
		}

		@Override
		public FileItemStream next() {
			try {
				return itemIterator.next();
			} catch (FileUploadException e) {
				throw WebException.badRequest(Reason.reason("multipart", e.getMessage()));
			} catch (Exception e) {
				throw WebException.internalError(e);
			}
		}

		@Override
		public void remove() {

		}
	}

	public static FileUploadEntity fileUpload(Entity entity) {
		return new FileUploadEntity(entity);
	}

	/**
	 * Checks if is multipart content.
	 *
	 * @param entity the entity
	 * @return true, if is multipart content
	 */
	public static final boolean isMultipartContent(Entity entity) {
		EntityHeader h = null;
		boolean isMultipart = false;
		
		// Both headers are required. X-APEX-METHOD must equal post in any letter case, and
		// Content-Type must start with multipart/ when lower-cased. For example, POST with
		// multipart/form-data; boundary=x gives true, while a missing X-APEX-METHOD gives false
		// even for a multipart body.
		h = entity.headers().header("X-APEX-METHOD");
		if (h != null) {
			if ("post".equals(h.value().toLowerCase())) {
		 		h = entity.headers().header(HttpHeader.CONTENT_TYPE);
		 		if(h!=null) {
					final String contentType = h.value();
		 			isMultipart =  contentType != null && contentType.toLowerCase().startsWith("multipart/");
		 		}
		 	}
		}
		return isMultipart;
	}
}
