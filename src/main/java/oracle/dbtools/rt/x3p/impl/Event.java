/*
 * Holds one XML parse event as an immutable value and replays it later to an X3PHandler. The
 * static factories build each kind, filling only the fields that kind uses and leaving the rest
 * null; invoke and toString then switch on the type to read just those fields. The two document
 * events carry no data and are shared single instances, while every other factory call makes a new
 * object. Character data is copied at creation, so later changes to the caller's array never reach
 * a recorded event.
 */
package oracle.dbtools.rt.x3p.impl;

import java.util.Arrays;

import javax.xml.namespace.QName;

import oracle.dbtools.rt.x3p.X3PAttributes;
import oracle.dbtools.rt.x3p.X3PHandler;
import oracle.dbtools.rt.x3p.buffer.BufferHandle;

/**
 * One recorded XML event, replayed to a handler by {@link #invoke(X3PHandler)}.
 */
public final class Event
{
  /** Event kinds: start/end document, start/end element, characters, processing instruction,
   * skipped entity, start/end prefix mapping and stream. */
  public enum Type
  {
    SD, ED, SE, EE, CH, PI, SK, SP, EP, ST
  }
  
  /**
   * Every factory passes null for the fields its kind does not use; nothing checks this, so the
   * type alone tells which fields hold data.
   */
  private Event(Type type, QName name, X3PAttributes attrs, String first, String second, char[] chars, BufferHandle stream)
  {
    this.type = type;
    this.name = name;
    this.attrs = attrs;
    this.first = first;
    this.second = second;
    this.chars = chars;
    this.stream = stream;
  }
  
  public Type getType()
  {
    return type;
  }
  
  /**
   * Pass this event to a handler; a null handler drops it.
   * 
   * @param h Handler.
   */
  public void invoke(X3PHandler h)
  {
    if (h == null) {
      return;
    }
    switch (type) {
    case SD:
      h.startDocument();
      break;
    case ED:
      h.endDocument();
      break;
    case SE:
      h.startElement(name, attrs);
      break;
    case EE:
      h.endElement(name);
      break;
    case CH:
      // chars is an exact copy of the recorded slice, so it always replays from 0 over its whole
      // length: characters(buf, 5, 3) stores 3 chars and is replayed as (copy, 0, 3).
      h.characters(chars, 0, chars.length);
      break;
    case PI:
      h.processingInstruction(first, second);
      break;
    case SK:
      h.skippedEntity(first);
      break;
    case SP:
      h.startPrefixMapping(first, second);
      break;
    case EP:
      h.endPrefixMapping(first);
      break;
    case ST:
      h.stream(stream);
      break;
    }
  }
  
  @Override
  public String toString()
  {
    switch (type) {
    case SE:
    case EE:
      return type + "(" + name + ")";
    case CH:
      return type + "(" + new String(chars) + ")";
    case SD:
    case ED:
      return type.toString();
    default:
      // Covers PI, SK, SP, EP and ST; first and second hold a target and data, a prefix and URI,
      // or one name with second left null.
      return type + "(" + first + ", " + second + ")";
    }
  }
  
  /**
   * The characters are copied, so the caller may reuse its array.
   */
  public static Event characters(char[] ch, int start, int length)
  {
    return new Event(Type.CH, null, null, null, null, Arrays.copyOfRange(ch, start, start + length), null);
  }
  
  public static Event endDocument()
  {
    return END_DOCUMENT;
  }
  
  public static Event endElement(QName name)
  {
    return new Event(Type.EE, name, null, null, null, null, null);
  }
  
  public static Event endPrefixMapping(String prefix)
  {
    return new Event(Type.EP, null, null, prefix, null, null, null);
  }
  
  public static Event processingInstruction(String target, String data)
  {
    return new Event(Type.PI, null, null, target, data, null, null);
  }
  
  public static Event skippedEntity(String name)
  {
    return new Event(Type.SK, null, null, name, null, null, null);
  }
  
  public static Event startDocument()
  {
    return START_DOCUMENT;
  }
  
  public static Event startElement(QName name, X3PAttributes attrs)
  {
    return new Event(Type.SE, name, attrs, null, null, null, null);
  }
  
  public static Event startPrefixMapping(String prefix, String uri)
  {
    return new Event(Type.SP, null, null, prefix, uri, null, null);
  }
  
  public static Event stream(BufferHandle stream)
  {
    return new Event(Type.ST, null, null, null, null, null, stream);
  }
  
  private final X3PAttributes attrs;
  private final char[] chars;
  /**
   * first and second are shared by several kinds: target and data for PI, prefix and URI for SP,
   * the prefix alone for EP and the entity name alone for SK.
   */
  private final String first;
  private final QName name;
  private final String second;
  private final BufferHandle stream;
  private final Type type;
  
  private static final Event END_DOCUMENT = new Event(Type.ED, null, null, null, null, null, null);
  private static final Event START_DOCUMENT = new Event(Type.SD, null, null, null, null, null, null);
}
