package oracle.dbtools.rt.transcode;

import java.io.IOException;

import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeader;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.service.ServiceLocator;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.util.Iterables;
import oracle.dbtools.rt.util.NullOrEmpty;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.WebException;

/**
 * Transcoders can transform inbound entities to the preferred entity for a
 * resource. Transcoders register to provide a particular transformation; the
 * Transcoders service chooses a transcoder to transform a given entity. When
 * choosing a transcoder, there is at most one transcoder used in the
 * transformation pipeline; no chaining is performed.
 * 
 * Transcoders are chosen based on the preference list sent as part of the
 * request (X-APEX-PREFERRED-CONTENT-TYPE) header; if this header is absent, the
 * Content-Type header must match ContentTypes.APEX_HTML and the preferred
 * content-type is assumed to be ContentTypes.HTML.
 */
@Service
public class Transcoders {
  /**
   * Return the transcoded entity for the given entity or the entity if no
   * transcoding is available.
   * 
   * @param entity transform
   * @return the transcoded entity for the given entity or the entity if no
   *         transcoding is available.
   */
  public Entity transform(Entity entity) {
    // A null entity passes through as null.
    if (entity == null) {
      return null;
    }
    EntityHeaders headers = entity.headers();
    EntityHeader preferred = headers.header("X-APEX-PREFERRED-CONTENT-TYPE");
    ContentType from = from(headers);
    ContentType[] to = null;
    // Without the preference header, only APEX_HTML content gets a target (HTML). Anything else
    // has no target and is returned unchanged.
    if (preferred == null) {
      if (ContentTypes.APEX_HTML.matches(from)) {
        to = new ContentType[]{ContentTypes.HTML};
      }
    } else {
      to = ContentType.contentTypes(preferred.values());
    }
    // The entity is returned untouched when it has no Content-Type, has no target, or already
    // matches one of the preferred types.
    if (from == null || NullOrEmpty.nullOrEmpty(to) || from.matches(to)) {
      return entity;
    }
    Transcoder t = chooseTranscoder(from, to);
    if (t != null) {
      // Content-Length is dropped first because the transcoded body will differ in size.
      return t.apply(suppressContentLength(entity));
    } else {
      // No registered transcoder accepts this pair, so the request is rejected as a bad request.
      throw WebException.badRequest(Reason.reason(HttpHeader.CONTENT_TYPE.toString(), "Cannot convert from: " + from + " to: " + Iterables.join(preferred, ", ")));
    }
  }
  
  /**
   * The first transcoder that accepts wins, in the order ServiceLocator.acquireAll returns them,
   * with no chaining. Returns null when none accept.
   */
  private Transcoder chooseTranscoder(ContentType from, ContentType ...to) {
    for (Transcoder t : ServiceLocator.acquireAll(Transcoder.class)) {
      if (t.canTransform(from, to)) {
        return t;
      } 
    }
    return null;
  }
  
  /**
   * Null when the entity carries no Content-Type header.
   */
  private ContentType from(EntityHeaders headers) {
    EntityHeader contentType = headers.header(HttpHeader.CONTENT_TYPE);
    if (contentType == null) {
      return null;
    }
    return ContentType.contentType(contentType.value());
  }
  
  // The inbound Content-Length no longer describes a transformed body, so it is
  // removed before the entity is handed to a transcoder.
  private Entity suppressContentLength(Entity entity) {
    try {
      return Entities.entity(entity.body(), Entities.suppress(entity.headers(), HttpHeader.CONTENT_LENGTH));
    } catch(IOException x) {
      throw WebException.internalError(x);
    }
  }
}
