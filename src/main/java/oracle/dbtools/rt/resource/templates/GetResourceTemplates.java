/*
 * Serves a GET on _/resources with an XHTML list of the templates that templates.all() returns,
 * built as a stream of X3P events rather than as a string. The response turns each template into
 * the events of one li element through ListItem and places them between the opening events from
 * Header and the closing events from Footer, so the output is one div holding one ul. The joined
 * readers are wrapped in a SequencedReader and written out as a byte stream. That stream is
 * labelled with an APEX HTML content type and passed through the injected Transcoders before it is
 * returned.
 */
package oracle.dbtools.rt.resource.templates;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.namespace.QName;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.entity.EntityHeaders;
import oracle.dbtools.rt.service.model.Property;
import oracle.dbtools.rt.service.model.Reference;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.transcode.Transcoders;
import oracle.dbtools.rt.util.Iterators;
import oracle.dbtools.rt.util.Transform;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.HttpResource;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.RequestHandler;
import oracle.dbtools.rt.x3p.X3PBuilder;
import oracle.dbtools.rt.x3p.X3PFactory;
import oracle.dbtools.rt.x3p.X3PReader;
import oracle.dbtools.rt.x3p.X3PWriterOptions;

@Service(
   properties = { @Property(name = "oracle.dbtools.rt.web.uri.template", value = "_/resources"), 
      @Property(name = "oracle.dbtools.rt.web.method", value = "GET") })
public class GetResourceTemplates implements RequestHandler {

    @Reference
    private ResourceTemplates templates;
    
    @Reference
    private Transcoders transcoders;

    private static final String XHTML_NS = "http://www.w3.org/1999/xhtml";

    @Override
    public HttpResource dispatch(RequestEntity request) throws IOException {
        
        // The templates are read only when response() is called, not when dispatch runs; etag
        // supplies no entity tag.
        return new HttpResource() {
            
            @Override
            public String etag() throws IOException { return null; }

            @Override
            public Entity response() throws IOException {
                Iterable<ResourceTemplate> resourceTemplates = null;
                try {
                    resourceTemplates = templates.all();

                    // Maps each template to the first X3PReader its ListItem builder yields.
                    Iterator<X3PReader> readers = Iterators.transform(resourceTemplates.iterator(), 
                        new Transform<ResourceTemplate,X3PReader>() {          
                            @Override
                            public X3PReader apply(ResourceTemplate x) { return new ListItem(x).iterator().next(); }
                        });

                    // The order keeps the markup balanced: Header opens div and then ul, the items
                    // follow, and Footer closes ul and then div. With no templates the output is
                    // an empty ul inside the div.
                    Iterator<X3PReader> flattened = Iterators.sequence(Arrays.asList(new Header().iterator(), readers, new Footer().iterator()).iterator());
                    X3PReader r = new SequencedReader(flattened);
                    
                    InputStream body = X3PFactory.newStream(r, new X3PWriterOptions(false, false));
                    // The entity is labelled with the APEX HTML type, while the extra header names
                    // plain HTML as the preferred type; the caller receives whatever
                    // transcoders.transform returns for this entity.
                    EntityHeaders headers = Entities.headers(
                        HttpHeader.CONTENT_TYPE, ContentTypes.APEX_HTML,
                        "X-APEX-PREFERRED-CONTENT-TYPE", ContentTypes.HTML);
                    
                    return transcoders.transform(Entities.entity(body, headers));
                    
                } finally {
                    // Closes the template collection whether building the response succeeded or
                    // threw.
                    Closeables.close(resourceTemplates);
                }
 
                
            }
            
        };
        
    }

    // Lets the collaborators be set directly instead of through @Reference injection.
    protected void setTemplates(ResourceTemplates templates) { this.templates = templates; }

    protected void setTranscoders(Transcoders transcoders) { this.transcoders = transcoders; }

    // Element names are qualified with the XHTML namespace, while attribute names such as class
    // and href are plain strings with no namespace.
    private static final QName A = new QName(XHTML_NS, "a");

    private static final String CLASS = "class";

    private static final QName DIV = new QName(XHTML_NS, "div");

    private static final String HREF = "href";

    private static final QName LI = new QName(XHTML_NS, "li");

    private static final String REL = "rel";

    private static final QName SPAN = new QName(XHTML_NS, "span");

    private static final String TYPE = "type";

    private static final QName UL = new QName(XHTML_NS, "ul");
    
    // Yields the events that end the ul and then the div that Header opened. It keeps no state, so
    // each iterator() call builds fresh events.
    private static class Footer implements Iterable<X3PReader> {

        @Override
        public Iterator<X3PReader> iterator() {
            
            X3PBuilder b = X3PBuilder.builder();
            b.endElement(UL);
            b.endElement(DIV);
            
            return b.iterator();
            
        }
        
    }
    
    // Opens the outer div and then the ul marked with class resources; the matching ends come from
    // Footer.
    private static class Header implements Iterable<X3PReader> {
        
        @Override
        public Iterator<X3PReader> iterator() {
            
            X3PBuilder b = X3PBuilder.builder();
            b.startElement(DIV);
            b.startElement(UL, X3PBuilder.attributes(CLASS, "resources"));
            
            return b.iterator();
           
        }
    
    
    }

    // Builds the events for one template: an li that holds an a linking to the template's JSON
    // form, and inside the a a span with the template's URI pattern. For templateId 7 the href is
    // _/resources/7?alt=json.
    private static class ListItem implements Iterable<X3PReader> {
        
        ListItem(ResourceTemplate template) { this.template = template; }
        
        @Override
        public Iterator<X3PReader> iterator() {
            
            X3PBuilder b = X3PBuilder.builder();
            
            b.startElement(LI, X3PBuilder.attributes(CLASS, "resource"));
            b.startElement(A, X3PBuilder.attributes(
                HREF, "_/resources/" + this.template.templateId() + "?alt=json",
                REL, "http://xmlns.oracle.com/apex/rels/resource",
                TYPE, "application/json",
                CLASS, "resource-link")
            );
            // The span is written by one element call with no matching endElement, while a and li
            // are closed afterwards in the reverse of their opening order.
            b.element(SPAN, X3PBuilder.attributes(CLASS, "resource-pattern"), this.template.uriTemplate().toString());        
            b.endElement(A);
            b.endElement(LI);
            
            return b.iterator();
            
        }
        
        private final ResourceTemplate template;
        
    }

}
