/*
 * Tells the shared XML-to-JSON converter which Atom element paths may repeat, so it knows which
 * elements can occur more than once under a feed, an entry or an entry's source. The paths are
 * built once as static constants, each child path derived from its parent, and gathered into one
 * array. When the service is activated, it hands that array to the injected converter through
 * multipleElements.
 */
package oracle.dbtools.rt.json.xml.atom;

import oracle.dbtools.rt.json.xml.XMLToJSON;
import oracle.dbtools.rt.service.ServiceProperties;
import oracle.dbtools.rt.service.model.Reference;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.x3p.X3PPath;

@Service(immediate=true)
public class AtomProfile
{
    @Reference
    private XMLToJSON xmlToJson;
    
    /**
     * This dereferences xmlToJson, so the reference must be injected, through the field or through
     * setXmlToJson, before activation; the properties argument is not used.
     */
    protected void activate(final ServiceProperties props) throws Exception
    {
        xmlToJson.multipleElements(MULTIPLE_ELEMENTS);
    }
    
    protected void setXmlToJson(final XMLToJSON x2j)
    {
        this.xmlToJson = x2j;
    }

    private static final String _NS = "http://www.w3.org/2005/Atom";

    /**
     * Only the two top-level paths carry the Atom namespace explicitly; each child path is given
     * by local name under its parent.
     */
    private final static X3PPath ENTRY = X3PPath.path(X3PPath.qName(_NS, "entry"));
    private final static X3PPath ENTRY_AUTHOR = ENTRY.child("author");
    private final static X3PPath ENTRY_CATEGORY = ENTRY.child("category");
    private final static X3PPath ENTRY_CONTRIBUTOR = ENTRY.child("contributor");
    private final static X3PPath ENTRY_LINK = ENTRY.child("link");
    private final static X3PPath ENTRY_SOURCE = ENTRY.child("source");
    /**
     * A child path needs its parent to be initialised first, and static fields initialise in
     * textual order, so parents such as ENTRY_SOURCE must stay declared above their children.
     */
    private final static X3PPath ENTRY_SOURCE_AUTHOR = ENTRY_SOURCE.child("author");
    private final static X3PPath ENTRY_SOURCE_CATEGORY = ENTRY_SOURCE.child("category");
    private final static X3PPath ENTRY_SOURCE_CONTRIBUTOR = ENTRY_SOURCE.child("contributor");
    private final static X3PPath ENTRY_SOURCE_LINK = ENTRY_SOURCE.child("link");
    private final static X3PPath FEED = X3PPath.path(X3PPath.qName(_NS, "feed"));
    private final static X3PPath FEED_AUTHOR = FEED.child("author");
    private final static X3PPath FEED_CATEGORY = FEED.child("category");
    private final static X3PPath FEED_CONTRIBUTOR = FEED.child("contributor");
    private final static X3PPath FEED_ENTRY = FEED.child("entry");
    private final static X3PPath FEED_ENTRY_AUTHOR = FEED_ENTRY.child("author");
    private final static X3PPath FEED_ENTRY_CATEGORY = FEED_ENTRY.child("category");
    private final static X3PPath FEED_ENTRY_CONTRIBUTOR = FEED_ENTRY.child("contributor");
    private final static X3PPath FEED_ENTRY_LINK = FEED_ENTRY.child("link");
    private final static X3PPath FEED_ENTRY_SOURCE = FEED_ENTRY.child("source");
    private final static X3PPath FEED_ENTRY_SOURCE_AUTHOR = FEED_ENTRY_SOURCE.child("author");
    private final static X3PPath FEED_ENTRY_SOURCE_CATEGORY = FEED_ENTRY_SOURCE.child("category");
    private final static X3PPath FEED_ENTRY_SOURCE_CONTRIBUTOR = FEED_ENTRY_SOURCE.child("contributor");
    private final static X3PPath FEED_ENTRY_SOURCE_LINK = FEED_ENTRY_SOURCE.child("link");
    private final static X3PPath FEED_LINK = FEED.child("link");

    /**
     * Holds the repeatable leaves plus FEED_ENTRY, since a feed holds many entries; the source
     * paths themselves are absent because Atom allows an entry at most one source. It is declared
     * after every path, so no path is read before it is set.
     */
    static final X3PPath[] MULTIPLE_ELEMENTS = {
        ENTRY_AUTHOR,
        ENTRY_CATEGORY,
        ENTRY_CONTRIBUTOR,
        ENTRY_LINK,
        ENTRY_SOURCE_AUTHOR, 
        ENTRY_SOURCE_CATEGORY, 
        ENTRY_SOURCE_CONTRIBUTOR, 
        ENTRY_SOURCE_LINK,
        
        FEED_AUTHOR,
        FEED_CATEGORY, 
        FEED_CONTRIBUTOR,
        FEED_ENTRY,
        FEED_LINK,
        FEED_ENTRY_AUTHOR,
        FEED_ENTRY_CATEGORY, 
        FEED_ENTRY_CONTRIBUTOR,
        FEED_ENTRY_LINK,
        FEED_ENTRY_SOURCE_AUTHOR,
        FEED_ENTRY_SOURCE_CATEGORY, 
        FEED_ENTRY_SOURCE_CONTRIBUTOR,
        FEED_ENTRY_SOURCE_LINK
        };
}
