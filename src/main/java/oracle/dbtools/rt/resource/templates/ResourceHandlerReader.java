/*
 * Builds ResourceHandler objects from the X3P events of handler elements found at a given root
 * path. filters() supplies four filters over the event stream. HandlerFilter starts a new builder
 * for each handler element, and MethodFilter, ParameterFilter and ContentFilter fill in the
 * builder started most recently, which they reach through current(). Problems such as a missing
 * name or empty content are recorded as Reasons instead of stopping the read, so a caller can
 * check errors() before using handlers(). handlers() yields one ResourceHandler per handler
 * element, in document order.
 */
package oracle.dbtools.rt.resource.templates;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.dbtools.rt.stmt.ParameterAccess;
import oracle.dbtools.rt.util.Iterables;
import oracle.dbtools.rt.util.PrimitiveTypes;
import oracle.dbtools.rt.util.Transform;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.SecurityConstraint;
import oracle.dbtools.rt.x3p.ElementFilter;
import oracle.dbtools.rt.x3p.MatchFilter;
import oracle.dbtools.rt.x3p.X3PAttributes;
import oracle.dbtools.rt.x3p.X3PFilter;
import oracle.dbtools.rt.x3p.X3PPath;

class ResourceHandlerReader {

    /**
     * Empty or whitespace-only text is reported as an error but is still stored as the content.
     */
    private class ContentFilter extends ElementFilter {

        ContentFilter() { super(contentPath); }

        @Override
        protected void element(X3PPath path, X3PAttributes atts, String text, X3PFilter.Mutator mutator) {

            if (text.trim().isEmpty())
                errors.add(Reason.reason(path.toString(), "Content cannot be empty"));            
             
            current().content(text);
            
        }

    }
    
    private class HandlerFilter extends MatchFilter {
    
        HandlerFilter() { super(handlerPath); }
    
        @Override
        protected void endElement(X3PPath path, X3PFilter.Mutator mutator) {
        
            // Checked at the end of the handler element, after any content element inside it has
            // been seen.
            if (!current().hasContent())
                errors.add(Reason.reason(path.toString(), "Must have a content element"));

        }
        
        @Override
        protected void startElement(X3PPath path, X3PAttributes atts, X3PFilter.Mutator mutator) {
            
            // Must come before any other filter calls current() for this handler; with no builder
            // yet, current() would ask for index -1 and throw.
            handlers.add(ResourceHandler.builder());
            
            String contentType = atts.get(CONTENT_TYPE);
            current().contentType(contentType);
            
            String text = atts.get(SECURITY_CONSTRAINT);
            // An absent attribute passes null to SecurityConstraint.fromString as it stands.
            current().securityConstraint(SecurityConstraint.fromString(text));
            
            text = atts.get(ACCEPT);
            if (text != null) {
                
                // Splits on commas and any spaces around them, so the text application/json ,
                // text/xml gives two types.
                String[] accepts = text.split("\\s*,\\s*");
                for (String accept : accepts)
                    current().acceptable(accept);
                
            }
            
        }
        
    }
    
    /**
     * Matches the same handler path as HandlerFilter and sets the method, using GET when the
     * method attribute is absent.
     */
    private class MethodFilter extends MatchFilter {

        MethodFilter() { super(handlerPath); }

        @Override
        protected void startElement(X3PPath path, X3PAttributes atts, X3PFilter.Mutator mutator) {

            String method = atts.get(METHOD);
            if (method == null)
                method = HttpMethod.GET.method();
            
            current().method(method);
            
        }
        
    }

    private class ParameterFilter extends ElementFilter {

        ParameterFilter() { super(parameterPath); }
        
        @Override
        protected void element(X3PPath path, X3PAttributes atts, String text, X3PFilter.Mutator mutator) {

            // Any source other than header, including a missing one, makes a URI parameter.
            ResourceParameter.Kind type = ResourceParameter.Kind.URI;
            String source = atts.get(SOURCE);
            if (HEADER.equals(source))
                type = ResourceParameter.Kind.HEADER;
            
            String name = atts.get(NAME);
            // A missing name is reported, but the parameter is still added with a null name.
            if (name == null)
                errors.add(Reason.reason(path.toString(), "A name attribute must be supplied"));
            
            String aliasing = atts.get(ALIASING);
            
            String primitiveType = atts.get(PRIMITIVE_TYPE);
            // A missing type attribute means String.
            if (primitiveType == null)
                primitiveType = "String";
            
            ParameterAccess access = ParameterAccess.value(atts.get(ACCESS));
            
            current().parameter(type, name, aliasing, PrimitiveTypes.classOf(primitiveType), access);
            
        }
        

        
    }
    
    /**
     * root is the path of the handler element itself; the content and parameter paths are built by
     * adding CONTENT and PARAMETER to it.
     */
    ResourceHandlerReader(X3PPath root) {
 
        this.contentPath = X3PPath.path(root, CONTENT);
        this.parameterPath = X3PPath.path(root, ResourceTemplatesProfile.PARAMETER);
        this.handlerPath = root;
        
    }
    
    X3PFilter[] filters() { 
        
        return new X3PFilter[] {
            new HandlerFilter(),
            new MethodFilter(),
            new ParameterFilter(),
            new ContentFilter()
        };
    };
    
    /**
     * Each builder is turned into its handler by build through Iterables.transform. Since a
     * builder returns its same handler on every build, reading this more than once yields the same
     * objects.
     */
    Iterable<ResourceHandler> handlers() { 
                
        return Iterables.transform(handlers, 
            new Transform<ResourceHandler.Builder,ResourceHandler>() {
                @Override
                public ResourceHandler apply(ResourceHandler.Builder b) { return b.build(); }
        });
                
    }
    
    /**
     * What the filters found wrong while the content was read.
     */
    List<Reason> errors() { return errors; }

    /**
     * The builder for the handler element started most recently.
     */
    private ResourceHandler.Builder current() { return handlers.get(handlers.size() - 1); }
        
    private final X3PPath contentPath;
    
    private final List<Reason> errors = new ArrayList<Reason>();
    
    private final X3PPath handlerPath;
    
    private final List<ResourceHandler.Builder> handlers = new ArrayList<ResourceHandler.Builder>();
    
    private final X3PPath parameterPath;

    static final QName CONTENT = new QName("http://xmlns.oracle.com/apex/resource-template", "content");
    
    private static final String ACCEPT = "accept";
    
    private static final String ACCESS = "access";
        
    private static final String ALIASING = "aliasing";

    /**
     * CONTENT_TYPE and PRIMITIVE_TYPE both name the type attribute, read on handler elements and
     * on parameter elements respectively.
     */
    private static final String CONTENT_TYPE = "type";

    private static final String HEADER = "header";

    private static final String METHOD = "method";

    private static final String NAME = "name";

    private static final String PRIMITIVE_TYPE = "type";

    private static final String SECURITY_CONSTRAINT = "security-constraint";

    private static final String SOURCE = "source";

}
