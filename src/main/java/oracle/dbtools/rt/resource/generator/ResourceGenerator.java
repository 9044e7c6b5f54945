package oracle.dbtools.rt.resource.generator;

import java.io.IOException;

import oracle.dbtools.rt.entity.Entity;

/**
 * Produces the entity of a resource; registered with the service property
 * oracle.dbtools.rt.web.ResourceGenerator naming the type it handles.
 */
public interface ResourceGenerator
{
  /**
   * Any failure to produce the entity other than an unchecked one arrives as IOException.
   */
  Entity generate(ResourceRequest request) throws IOException;
}
