/*
 * Implements every X3PFilter event as a no-op, so subclasses override only the events they need,
 * and NOP_FILTER is a shared instance that ignores all events. hashCode is derived from fields
 * marked @Behavioral, found by reflection over the runtime class and each superclass below Object.
 */
package oracle.dbtools.rt.x3p;

import java.lang.reflect.Field;

import javax.xml.namespace.QName;

import oracle.dbtools.rt.x3p.buffer.BufferHandle;
import oracle.dbtools.rt.x3p.model.Behavioral;
import oracle.dbtools.rt.x3p.model.HashCodeUtil;

/**
 * An {@link X3PFilter adaptor} for {@link X3PFilter}.
 */
public class X3PFilterAdaptor implements X3PFilter {

  @Override
  public void characters(char[] ch, int start, int length, Mutator mutator) {

  }

  @Override
  public void endDocument(Mutator mutator) {
    
  }

  @Override
  public void endElement(QName name, Mutator mutator) {
    
  }

  @Override
  public void endPrefixMapping(String prefix, Mutator mutator) {
    
  }

  /**
   * Final, so subclasses shape their hash only by annotating fields; MatchFilter's condition is
   * one such field.
   */
  @Override
  public final int hashCode() {
    int hash=0;
    Class<?> clazz = getClass();
    do {
      final Field[] fields = clazz.getDeclaredFields();
      for (Field f : fields) {
        if (f.isAnnotationPresent(Behavioral.class)) {
          f.setAccessible(true);
          // The seed 23 is set at the first annotated field, so a filter with none hashes to 0.
          // Each value is then folded in with HashCodeUtil.hash, subclass fields before superclass
          // ones.
          if(0==hash) {
            hash=23;
          }
          try {
            hash = HashCodeUtil.hash(hash, f.get(this));
          } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
          }
        }
      }
      clazz = clazz.getSuperclass();
    } while (!clazz.equals(Object.class));
    return hash;
  }

  @Override
  public void processingInstruction(String target, String data, Mutator mutator) {
    
  }

  @Override
  public void skippedEntity(String name, Mutator mutator) {
    
  }

  @Override
  public void startDocument(Mutator mutator) {
    
  }

  @Override
  public void startElement(QName name, X3PAttributes attrs, Mutator mutator) {
    
  }

  @Override
  public void startPrefixMapping(String prefix, String uri, Mutator mutator) {
    
  }

  @Override
  public void stream(BufferHandle stream, Mutator mutator) {
    
  }

  /** The NOP filter that allows mutations to pass thru unimpeded. */
  public static final X3PFilter NOP_FILTER = new X3PFilterAdaptor();

}
