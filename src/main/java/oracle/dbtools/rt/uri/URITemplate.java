package oracle.dbtools.rt.uri;

import java.text.StringCharacterIterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.rt.util.Template;

/**
 * Template capable of capturing text from given text. A URITemplate is 
 * comparable to another instance of a URITemplate by giving a higher 
 * precedence to templates with more parameters than to templates
 * casting a wider net.
 * 
 */
public class URITemplate extends Template implements Comparable<URITemplate> {

  /**
   * Construct a URITemplate with the given pattern.
   * 
   * @param template template
   */
  public URITemplate(String template) {
    this(template, 0);
  }
  
  /**
   * Construct a URITemplate with the given pattern.
   * 
   * @param template template
   * @param priority priority
   */
  public URITemplate(String template, int priority) {
    super(template);
    this.priority = priority;
    // Literal regex characters are escaped first. Braces are not in REGEX_CHARS, so "{name}"
    // placeholders survive for getPattern to replace.
    template = escapeRegexChars(template);
    this.pattern = getPattern(template);
  }
  

  /**
   * {@inheritDoc}
   */
  @Override
  public int compareTo(URITemplate o) {
    // Lower priority sorts first. Ties go to the template with more parameters (e.g. "/a/{x}/{y}"
    // before "/a/{x}"), then to reverse string order.
    int compare = priority - o.priority;
    if (compare == 0) {
      compare = o.parameters().size() - this.parameters().size();
      if (compare == 0) {
        return o.toString().compareTo(this.toString());
      }
    }
    return compare;
  }
  
  /**
   * Return the parameters captured from the given uri.
   * 
   * @param uri the uri to analyze
   * 
   * @return the parameters captured from the given uri
   */
  public Map<String, String> decode(String uri) {
    if (null == uri) {
      throw new NullPointerException("uri cannot be null");
    }
    Map<String, String> values = new LinkedHashMap<String, String>();
    Matcher m = matcher(uri);
    // No match yields an empty map; group i+1 is stored under parameter(i).
    if (m.matches()) {
      for (int i = 0; i < m.groupCount(); i++) {
        String match = m.group(i + 1);
        values.put(parameter(i), match);
      }
    }
    return values;
  }

  /**
   * Determine whether this template matches the given text.
   * @param text text
   * @return whether this template matches the given text
   */
  public boolean matches(String text) {
    Matcher m = matcher(text);
    return m.matches();
  }
  
  /**
   * Return the priority of this URITemplate; a lower priority means
   * this URITemplate sorts first when comparing templates. This number
   * is arbitrary; only the priority of this instance with respect to
   * others is meaningful.
   * 
   * @return the priority of this URITemplate with respect to others.
   */
  public int priority() {
    return priority;
  }
  
  private String escapeRegexChars(String aRegexFragment) {
    StringBuilder result = new StringBuilder();    
    StringCharacterIterator iterator = new StringCharacterIterator(aRegexFragment);
    for (char character = iterator.current(); character != StringCharacterIterator.DONE; character = iterator.next()) {
      for (char needsEscaping : REGEX_CHARS) {
        if (needsEscaping == character) {
          result.append('\\');
        }
      }
      result.append(character);
    }
    return result.toString();
  }
  
  private Pattern getPattern(String template) {
    String pattern = template;
    for (String parameter : parameters()) {
      // Each placeholder, with its name escaped as in the template, becomes a lazy group that
      // needs at least one character. For example, "/a.b/{id}" becomes "^/a\.b/(.+?)$", and
      // "/a.b/42" decodes to {id=42}.
      pattern = pattern.replace('{' + escapeRegexChars(parameter) + '}', "(.+?)");
    }
    return Pattern.compile("^" + pattern + "$");
  }
  
  private Matcher matcher(String text) {
    return pattern.matcher(text);
  }
  
  // Characters escaped in the template and parameter names before building the pattern.
  private static final char[] REGEX_CHARS = {'.', '\\', '?', '*', '+', '&', ':', '[', ']', '(', ')', '^', '$'};
  
  // Pattern to apply to parameters to extract relevant values
  private final Pattern pattern;
  
  // Priority - lower priority implies a preference for this template be used first; 
  // higher priority implies the opposite.
  private final int priority;
}
