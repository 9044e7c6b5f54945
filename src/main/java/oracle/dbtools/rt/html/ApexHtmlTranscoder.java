/*
 * Turns an entity of type APEX_HTML or XHTML into HTML. An X3PReader parses the body and passes
 * its events to an HTMLWriter, which writes markup into a StringWriter. HTMLChunker steps the
 * reader, drains that text as UTF-8 byte chunks, and ChunkedInputStream serves them as the new
 * body. The headers are merged with a Content-Type of HTML. HTMLWriter keeps two stacks that are
 * pushed and popped together for each element: one records whether the element counts as HTML, the
 * other holds its local name.
 */
package oracle.dbtools.rt.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.transcode.Transcoder;
import oracle.dbtools.rt.util.AbstractIterator;
import oracle.dbtools.rt.util.ChunkedInputStream;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.WebException;
import oracle.dbtools.rt.x3p.X3PAttribute;
import oracle.dbtools.rt.x3p.X3PAttributes;
import oracle.dbtools.rt.x3p.X3PFactory;
import oracle.dbtools.rt.x3p.X3PHandler;
import oracle.dbtools.rt.x3p.X3PReader;
import oracle.dbtools.rt.x3p.buffer.BufferHandle;

@Service
public class ApexHtmlTranscoder implements Transcoder {
	@Override
	public Entity apply(Entity entity) {
		try {
			final InputStream body = entity.body();
			final EntityHeaders headers = entity.headers();

			// The body is wrapped rather than read here; the reader is advanced as the returned
			// stream is consumed.
			return Entities.entity(transform(body), transform(headers));
		} catch (IOException e) {
			throw WebException.internalError(e);
		}
	}

	@Override
	public boolean canTransform(final ContentType from, final ContentType... to) {
		// The source type must match one of FROM, and the requested types are checked against TO,
		// which holds only HTML.
		return from.matches(FROM) && ContentType.matches(TO, to);
	}

	private EntityHeaders transform(EntityHeaders headers) {
		return Entities.merge(headers, Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.HTML));
	}

	private InputStream transform(final InputStream body) throws IOException {
		final X3PReader r = X3PFactory.newReader(body);

		return new ChunkedInputStream(new HTMLChunker(r));
	}

	private final static class HTMLChunker extends AbstractIterator<byte[]> implements ChunkedInputStream.Chunker {
		HTMLChunker(X3PReader r) {
			this.r = r;
			this.text = new StringWriter();
			this.w = new HTMLWriter(text);

			// From here on every parse event reaches the writer, which fills text for advance to
			// drain.
			r.setHandler(w);
		}

		@Override
		public void close() throws IOException {
			Closeables.close(r);
		}

		@Override
		protected byte[] advance() {
			try {
				byte[] chunk = null;
				// Steps the reader until a step yields text or the reader reports no more; each
				// pass encodes the buffered text as UTF-8 and then clears the buffer. A step that
				// writes nothing, such as an ignored processing instruction, leaves an empty chunk
				// and forces another pass, while a step writing "<p>" returns 3 bytes at once. At
				// the end the last chunk may be empty.
				for (boolean more = true, empty = true; empty && more; empty = chunk.length == 0) {
					more = r.next();

					text.flush();
					chunk = text.toString().getBytes(Charset.forName("UTF-8")); // XXX:
																				// generalise
					text.getBuffer().delete(0, text.getBuffer().length());
				}

				return chunk;
			} catch (IOException e) {
				throw WebException.internalError(e);
			}
		}

		private final X3PReader r;
		private final HTMLWriter w;
		private final StringWriter text;
	}

	private static class HTMLWriter implements X3PHandler {
		private HTMLWriter(Writer writer) {
			context = new Stack<>();
			tags = new Stack<>();

			this.writer = writer;
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text whose innermost element was judged non-HTML in startElement is dropped.
			if (isHtml()) {
				try {
					// Inside script or style the text is written unescaped, because HTML does not
					// decode entities there.
					if (isRawText()) {
						this.writer.write(ch, start, length);
					} else {
						escape(this.writer, ch, start, length);
					}
				} catch (IOException e) {
					throw WebException.internalError(e);
				}
			}
		}

		@Override
		public void endDocument() {
		}

		@Override
		public void endElement(QName name) {
			String tag = name.getLocalPart();
			if (isHtml()) {
				// Void elements get no end tag, so an empty <br/> comes out as <br>.
				if (requiresCloseTag(tag)) {
					try {
						this.writer.append("</");
						this.writer.append(tag);
						this.writer.append(">");
					} catch (IOException e) {
						throw WebException.internalError(e);
					}
				}
			}

			// Both stacks are popped for every element, written or not, matching the pushes in
			// startElement.
			context.pop();
			tags.pop();
		}

		@Override
		public void endPrefixMapping(String prefix) {
		}

		@Override
		public void processingInstruction(String target, String data) {
		}

		@Override
		public void skippedEntity(String name) {
		}

		@Override
		public void startDocument() {
		}

		@Override
		public void startElement(QName name, X3PAttributes atts) {
			// The name is pushed for every element, HTML or not, so isRawText sees the innermost
			// element.
			tags.push(name.getLocalPart());
			if (isHtml(name)) {
				context.push(true);
				try {
					// open tag
					this.writer.append("<");
					this.writer.append(name.getLocalPart());

					// process attributes
					for (X3PAttribute att : atts) {
						// Only attributes without a namespace are written; namespaced ones such as
						// xml:lang are dropped.
						if (att.getName().getNamespaceURI().isEmpty()) {
							this.writer.append(" ");
							String key = att.getName().getLocalPart();
							String value = att.getValue();

							// Listed boolean attributes are written by name alone, so
							// checked="checked" becomes checked.
							if (compactBoolean(key)) {
								this.writer.append(key);
							} else {
								this.writer.append(key);
								this.writer.append("=\"");
								// A null value gives an empty quoted value, key="".
								if (value != null) {
									escape(this.writer, value.toCharArray(), 0, value.length());
								}
								this.writer.append("\"");
							}

						}
					}

					// close tag
					this.writer.append(">");

				} catch (IOException e) {
					throw WebException.internalError(e);
				}
			} else {
				context.push(false);
			}
		}

		@Override
		public void startPrefixMapping(String prefix, String uri) {
		}

		@Override
		public void stream(BufferHandle stream) {
			throw new IllegalStateException("embedded stream not permitted");
		}

		private boolean compactBoolean(String s) {
			return COMPACT_BOOLEAN.contains(s);
		}

		private boolean isHtml() {
			return context.peek();
		}

		private boolean isRawText() {
			return !tags.isEmpty() && RAW_TEXT.contains(tags.peek());
		}

		/**
		 * Escapes &, <, > and double quotes; single quotes pass through, and attribute values are
		 * written inside double quotes. For example, a<b&c becomes a&lt;b&amp;c.
		 */
		private static void escape(Writer out, char[] ch, int start, int length) throws IOException {
			for (int i = start; i < start + length; i++) {
				final char c = ch[i];
				switch (c) {
				case '&':
					out.write("&amp;");
					break;
				case '<':
					out.write("&lt;");
					break;
				case '>':
					out.write("&gt;");
					break;
				case '"':
					out.write("&quot;");
					break;
				default:
					out.write(c);
				}
			}
		}

		private boolean isHtml(QName name) {
			// Elements in the XHTML namespace or in no namespace count as HTML; any other element
			// is not written, and neither is its own text.
			return XHTML_NS.equals(name.getNamespaceURI()) || name.getNamespaceURI().isEmpty();
		}

		private boolean requiresCloseTag(String tag) {
			return !NO_CLOSE_TAG.contains(tag);
		}

		/**
		 * One entry per open element, true when the element is written as HTML; characters peeks
		 * at it to decide whether to emit text.
		 */
		private final Stack<Boolean> context;
		private final Stack<String> tags;
		private final Writer writer;
	}

	/**
	 * Attributes written in minimized form, by name only, whatever their value.
	 */
	private static final List<String> COMPACT_BOOLEAN = Arrays.asList("async", "compact", "nowrap", "ismap", "declare",
			"noshade", "checked", "disabled", "readonly", "multiple", "selected", "noresize", "defer", "itemscope",
			"scoped", "reversed", "pubdate", "seamless", "loop", "autoplay", "controls", "required", "autofocus",
			"novalidate", "formnovalidate", "open", "hidden");

	private static final ContentType[] FROM = new ContentType[] { ContentTypes.APEX_HTML, ContentTypes.XHTML };

	private static final List<String> NO_CLOSE_TAG = Arrays.asList("area", "base", "basefont", "br", "col", "frame", "hr",
			"img", "input", "isindex", "link", "meta", "param");

	private static final List<String> RAW_TEXT = Arrays.asList("script", "style");

	private static final ContentType[] TO = new ContentType[] { ContentTypes.HTML };

	private final static String XHTML_NS = "http://www.w3.org/1999/xhtml";
}
