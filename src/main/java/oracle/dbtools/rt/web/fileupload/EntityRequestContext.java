package oracle.dbtools.rt.web.fileupload;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.web.HttpHeader;

import org.apache.commons.fileupload.UploadContext;

/**
 * Presents a request entity to the multipart parser: its body, Content-Type (with the boundary),
 * Content-Length and the request's character set, which Requests carries in X-APEX-CHARSET.
 */
public class EntityRequestContext implements UploadContext {

	public EntityRequestContext(Entity entity) {
		this.entity = entity;
	}

	@Override
	public String getCharacterEncoding() {
		return value("X-APEX-CHARSET");
	}

	@Override
	public String getContentType() {
		return value(HttpHeader.CONTENT_TYPE);
	}

	@Override
	public long contentLength() {
		String length = value(HttpHeader.CONTENT_LENGTH);
		// -1 means the length is unknown because the header is absent. Non-numeric text throws
		// NumberFormatException.
		return length == null ? -1L : Long.parseLong(length.trim());
	}

	@Override
	@Deprecated
	public int getContentLength() {
		// Caps at Integer.MAX_VALUE, so 3000000000 becomes 2147483647, while -1 passes through
		// unchanged.
		return (int) Math.min(contentLength(), Integer.MAX_VALUE);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return entity.body();
	}

	/**
	 * Returns null when the entity lacks the header.
	 */
	private String value(CharSequence name) {
		EntityHeader h = entity.headers().header(name);
		return h == null ? null : h.value();
	}

	private final Entity entity;
}
