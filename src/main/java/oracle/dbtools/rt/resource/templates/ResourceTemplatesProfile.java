/*
 * Defines the XML namespace, element names and paths of resource-template documents. Because the
 * service is immediate, activation registers the handler and parameter paths with the injected
 * XMLToJSON as multiple elements.
 */
package oracle.dbtools.rt.resource.templates;

import javax.xml.namespace.QName;

import oracle.dbtools.rt.json.xml.XMLToJSON;
import oracle.dbtools.rt.service.ServiceProperties;
import oracle.dbtools.rt.service.model.Reference;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.x3p.X3PPath;

@Service(immediate = true)
public class ResourceTemplatesProfile
{
  public static final String _NS = "http://xmlns.oracle.com/apex/resource-template";

  public static final QName ETAG = new QName(_NS, "etag");
  public static final QName HANDLER = new QName(_NS, "handler");

  public static final String MEDIA_TYPE = "application/vnd.oracle.apex+xml";
  public static final QName TEMPLATE = new QName(_NS, "template");
  public static final String URI_TEMPLATE = "_/resources";

  /**
   * Provider injects references before it calls activate, so xmlToJson is already set here.
   */
  protected void activate(ServiceProperties props)
  {
    xmlToJson.multipleElements(MULTIPLE_ELEMENTS);
  }

  protected void setXmlToJson(XMLToJSON xmlToJson)
  {
    this.xmlToJson = xmlToJson;
  }

  static X3PPath HANDLER_PATH = X3PPath.path(TEMPLATE, HANDLER);
  static final QName PARAMETER = new QName(_NS, "parameter");
  /**
   * Static fields initialize in textual order, so HANDLER_PATH must come before this line and
   * before MULTIPLE_ELEMENTS, or they would see null.
   */
  static X3PPath PARAMETER_PATH = X3PPath.path(HANDLER_PATH, PARAMETER);

  static final String PATTERN = "pattern";
  static final String PRIORITY = "priority";

  static final X3PPath TEMPLATE_PATH = X3PPath.path(TEMPLATE);

  static final X3PPath[] MULTIPLE_ELEMENTS =
  { HANDLER_PATH, PARAMETER_PATH };

  @Reference
  private XMLToJSON xmlToJson;
}
