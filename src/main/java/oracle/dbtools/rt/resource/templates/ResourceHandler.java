/*
 * Stores one handler of a resource template as a Berkeley DB persistent entity: the HTTP method it
 * answers, the content it runs, its content types, its parameters and its security constraint.
 * Instances are made through the nested Builder. The builder gathers accepted types and parameters
 * in insertion-ordered sets and writes every other value straight into a single ResourceHandler;
 * build then copies the two sets into arrays. Each handler is tied to its template by templateId,
 * a many-to-one secondary key, so deleting a template also deletes its handlers.
 */
package oracle.dbtools.rt.resource.templates;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import oracle.dbtools.rt.stmt.ParameterAccess;
import oracle.dbtools.rt.util.Iterables;
import oracle.dbtools.rt.util.Selector;
import oracle.dbtools.rt.web.SecurityConstraint;
import oracle.dbtools.rt.web.ValidContentType;

@Entity(version=1)
public class ResourceHandler {

    @ValidContentType
    private String[] acceptableTypes;
    
    private String content;

    @ValidContentType
    private String contentType;
    
    /**
     * Assigned from the sequence named ResourceHandler when a new record is stored.
     */
    @PrimaryKey(sequence="ResourceHandler")
    private long handlerId;
    
    private String method;

    private ResourceParameter[] parameters;
    
    /**
     * Sets the method to _etag in place of an HTTP method name.
     */
    public void etag() { method = "_etag"; }

    public String method() { return this.method; }
    
    String[] acceptableTypes() { return acceptableTypes; }
    
    String content() { return content; }
    
    String contentType() { return contentType; }

    /**
     * Parameters with IN or INOUT access; an INOUT parameter appears in both inbound and outbound.
     */
    Iterable<ResourceParameter> inbound() { 
        
        return Iterables.select(Iterables.iterable(this.parameters),
            new Selector<ResourceParameter>() {
                
                @Override
                public Boolean apply(ResourceParameter x) { 
                    return x.access() == ParameterAccess.IN || x.access() == ParameterAccess.INOUT;
                }
                
            });
        
    }

    Iterable<ResourceParameter> outbound() { 
        
        return Iterables.select(Iterables.iterable(this.parameters),
            new Selector<ResourceParameter>() {
                
                @Override
                public Boolean apply(ResourceParameter x) { 
                    return x.access() == ParameterAccess.OUT || x.access() == ParameterAccess.INOUT;
                }
                
            });
        
    }

    ResourceParameter[] parameters() { return parameters; }
    
    SecurityConstraint securityConstraint() { return securityConstraint; }
    
    long templateId() { return templateId; }

    void templateId(long templateId) { this.templateId = templateId; }

    static Builder builder() {
        
        return new Builder();
        
    }
    
    /**
     * Starts as NONE unless the builder sets another constraint.
     */
    private SecurityConstraint securityConstraint = SecurityConstraint.NONE;

    /**
     * Cascade means that deleting a ResourceTemplate removes every handler whose templateId points
     * at it.
     */
    @SecondaryKey(relate=Relationship.MANY_TO_ONE, relatedEntity=ResourceTemplate.class, onRelatedEntityDelete=DeleteAction.CASCADE) 
    private long templateId;

    /**
     * Every setter writes into the one handler held here, so build returns that same object each
     * time. Calls to content, method and similar setters made after build change a handler that
     * has already been returned.
     */
    static class Builder {

        Builder acceptable(String type) {
            
            this.acceptableTypes.add(type);
            
            return this;
            
        }

        ResourceHandler build() {
        
            // A repeated acceptable type is kept once, in the order it was first added; parameters
            // are deduplicated by ResourceParameter's equality.
            handler.acceptableTypes = this.acceptableTypes.toArray(new String[this.acceptableTypes.size()]);
            handler.parameters = this.parameters.toArray(new ResourceParameter[this.parameters.size()]);
            
            Iterator<ResourceParameter> params = this.parameters.iterator();
            for (int i = 0; i < handler.parameters.length; i++)
                handler.parameters[i] = params.next();
            
            return handler;
            
        }

        Builder content(String text) {
        
            handler.content = text;
            
            return this;
            
        }
        
        Builder contentType(String contentType) {
            
            handler.contentType = contentType;
            
            return this;
            
        }

        /**
         * False for null content, for empty content and for content made only of spaces.
         */
        boolean hasContent() { return handler.content != null && !handler.content.trim().isEmpty(); }

        Builder method(String method) {
        
            handler.method = method;
            
            return this;
            
        }

        Builder parameter(ResourceParameter.Kind type, String name, String aliasing, Class<?> classOf, ParameterAccess access) { 
        
            this.parameters.add(new ResourceParameter(type, name, aliasing, classOf, access));
            
            return this;
        
        }
        
        Builder securityConstraint(SecurityConstraint securityConstraint) {
            
            handler.securityConstraint = securityConstraint;
            
            return this;
            
        }
        
        private final Set<String> acceptableTypes = new LinkedHashSet<String>();

        private final ResourceHandler handler = new ResourceHandler();

        private final Set<ResourceParameter> parameters = new LinkedHashSet<ResourceParameter>();
        
    }

    public static final QName ETAG = new QName("http://xmlns.oracle.com/apex/resource-template", "etag");

    public static final QName HANDLER = new QName("http://xmlns.oracle.com/apex/resource-template", "handler");

    public static final QName TEMPLATE = new QName("http://xmlns.oracle.com/apex/resource-template", "template");

}
