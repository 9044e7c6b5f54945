package oracle.dbtools.rt.transcode;

import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.util.Transform;
import oracle.dbtools.rt.web.ContentType;

/**
 * A single-step entity transform; canTransform reports whether it can convert the from type to any
 * one of the given targets.
 */
public interface Transcoder extends Transform<Entity,Entity>{
 
  /**
   * Determine whether this transcoder can transform the given type to one of the to types.
   * 
   * @param from from
   * @param to to
   * 
   * @return whether this transcoder can transform the given type to one of the to types.
   */
  public boolean canTransform(ContentType from, ContentType ...to);
                  
}
