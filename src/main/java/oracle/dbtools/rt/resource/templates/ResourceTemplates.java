/*
 * Stores resource templates and their handlers in a Berkeley DB entity store and resolves incoming
 * requests to a handler. activate must run before any other method, because it opens the primary
 * and secondary indexes every operation uses. Writes go through store, which streams the X3P
 * content through filters that fill the template and two handler readers. It then validates
 * everything, replaces any template with the same pattern when overwrite is allowed, deletes old
 * handlers and puts the template, its etag handlers and its other handlers in one transaction.
 * Lookups pick a template by path, then a handler by HTTP method within that template.
 */
package oracle.dbtools.rt.resource.templates;

import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.home.DataStore;
import oracle.dbtools.rt.service.ServiceProperties;
import oracle.dbtools.rt.service.model.Reference;
import oracle.dbtools.rt.service.model.Service;
import oracle.dbtools.rt.uri.URITemplates;
import oracle.dbtools.rt.util.Arrays;
import oracle.dbtools.rt.util.Iterables;
import oracle.dbtools.rt.util.NullOrEmpty;
import oracle.dbtools.rt.util.Selector;
import oracle.dbtools.rt.validation.ConstraintViolation;
import oracle.dbtools.rt.validation.Validator;
import oracle.dbtools.rt.web.HttpMethod;
import oracle.dbtools.rt.web.HttpStatusCode;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.WebException;
import oracle.dbtools.rt.x3p.ElementFilter;
import oracle.dbtools.rt.x3p.MatchFilter;
import oracle.dbtools.rt.x3p.X3PAttributes;
import oracle.dbtools.rt.x3p.X3PElement;
import oracle.dbtools.rt.x3p.X3PException;
import oracle.dbtools.rt.x3p.X3PFactory;
import oracle.dbtools.rt.x3p.X3PFilter;
import oracle.dbtools.rt.x3p.X3PPath;
import oracle.dbtools.rt.x3p.X3PSelector;

@Service
public class ResourceTemplates
{
  /**
   * Handlers are tied to templates only through their templateId field, which handlersByTemplate
   * indexes.
   */
  private PrimaryIndex<Long, ResourceHandler> handlers;
  private SecondaryIndex<Long, Long, ResourceHandler> handlersByTemplate;
  @Reference
  private DataStore store;
  private SecondaryIndex<String, Long, ResourceTemplate> templateByPattern;
  private PrimaryIndex<Long, ResourceTemplate> templates;
  @Reference
  private Validator validator;

  public static final String HANDLER_SEQUENCE = "ResourceHandler";

  public static final String TEMPLATE_SEQUENCE = "ResourceTemplate";

  /**
   * Method value that marks etag handlers; etag looks them up by it, and handler keeps them out of
   * the method list reported in a 405.
   */
  static final String ETAG_METHOD = "_etag";

  /**
   * Returns the id as a decimal string. With overwrite true and an existing template of the same
   * pattern, the returned id is the existing one.
   */
  public String create(InputStream content, boolean overwrite)
  {
    ResourceTemplate template = new ResourceTemplate(System.currentTimeMillis());

    // create owns this transaction and commits it only after store completes without error.
    Transaction txn = this.store.newTransaction();

    try
    {
      store(txn, overwrite, template, content);

      DataStore.commit(txn);
    }
    catch (RuntimeException e)
    {
      DataStore.abort(txn);

      throw e;
    }

    return Long.toString(template.templateId());
  }

  /**
   * A null or non-numeric id makes parseId throw a 404, which is swallowed here, so deleting such
   * an id does nothing; any other WebException still propagates.
   */
  public void delete(Transaction txn, String templateId)
  {
    try
    {
      long id = parseId(templateId);

      this.templates.delete(txn, id);
    }
    catch (WebException e)
    {
      if (HttpStatusCode.NOT_FOUND != e.statusCode())
      {
        throw e;
      }
    }
  }

  /**
   * A null id answers null, a non-numeric id throws 404, and a numeric id with no stored template
   * answers null.
   */
  public InputStream get(String templateId)
  {
    InputStream content = null;

    if (templateId != null)
    {
      ResourceTemplate resourceTemplate = resourceTemplate(parseId(templateId));

      if (resourceTemplate != null)
      {
        content = resourceTemplate.content();
      }
    }

    return content;
  }

  /**
   * Answer the {@link ResourceHandler} of the template matching {@code path}
   * whose method matches {@code method}.
   * 
   * @param method
   *          The method to match
   * @param path
   *          The URI to match the templates against
   * @return a {@link ResourceHandler} matching template, method
   * 
   *         A 405 error is raised if the template has handlers but none
   *         matches the method. And null is answered if no handler is found.
   * 
   * @throws WebException
   *           with a {@code 405} status if the {@code method} does not match any
   *           {@link ResourceHandler}
   */
  public ResourceHandler resourceHandler(String method, String path)
  {
    ResourceHandler handler = null;

    // If no template matches the path, the result is null with no error.
    ResourceTemplate template = resourceTemplate(path);

    if (template != null)
    {
      long templateId = template.templateId();

      List<String> availableMethods = new ArrayList<String>();

      handler = handler(method, templateId, availableMethods);

      // availableMethods is only complete when no handler matched, because handler stops
      // collecting at the first match; that is exactly the case tested here.
      if (handler == null && !availableMethods.isEmpty())
      {
        throw WebException.methodNotAllowed(availableMethods);
      }
    }

    return handler;
  }

  public ResourceTemplate resourceTemplate(long templateId)
  {
    return this.templates.get(templateId);
  }

  /**
   * Every template is read and URITemplates.choose picks among them for the path; the cursor is
   * closed in finally, after first has taken its result.
   */
  public ResourceTemplate resourceTemplate(String path)
  {
    EntityCursor<ResourceTemplate> templates = null;

    try
    {
      templates = this.templates.entities();

      return Iterables.first(URITemplates.choose(templates, path));
    }
    finally
    {
      Closeables.close(templates);
    }
  }

  public void update(Transaction txn, String templateId, InputStream content)
  {
    long id = parseId(templateId);

    // overwrite is false in the store call below, so changing the pattern to one another template
    // already holds is rejected with 400.
    Transaction localTxn = this.store.newTransaction(txn);

    try
    {
      ResourceTemplate template = this.templates.get(localTxn, id, null);

      // A numeric id with no stored template is a 404 here, unlike get, which answers null.
      if (template == null)
      {
        throw WebException.notFound();
      }

      store(localTxn, false, template, content);

      DataStore.commit(localTxn);
    }
    catch (RuntimeException e)
    {
      DataStore.abort(localTxn);

      throw e;
    }
  }

  protected void activate(ServiceProperties props)
  {
    EntityStore store = this.store.entityStore();
    
    // Make sure all sequence values are created.
    store.getSequence(TEMPLATE_SEQUENCE);
    store.getSequence(HANDLER_SEQUENCE);

    this.templates = store.getPrimaryIndex(Long.class, ResourceTemplate.class);
    this.handlers = store.getPrimaryIndex(Long.class, ResourceHandler.class);
    // templateId and pattern name the secondary key fields of ResourceHandler and
    // ResourceTemplate.
    this.handlersByTemplate = store.getSecondaryIndex(this.handlers, long.class, "templateId");
    this.templateByPattern = store.getSecondaryIndex(this.templates, String.class, "pattern");
  }

  protected void setStore(DataStore store)
  {
    this.store = store;
  }

  protected void setValidator(Validator validator)
  {
    this.validator = validator;
  }

  Iterable<ResourceTemplate> all()
  {
    EntityCursor<ResourceTemplate> all = null;
    ArrayList<ResourceTemplate> results = new ArrayList<ResourceTemplate>();

    try
    {
      // All templates are copied into a list so the cursor can be closed before the caller
      // iterates.
      all = DataStore.track(this.templates.entities());

      for (ResourceTemplate template : all)
      {
        results.add(template);
      }
    }
    finally
    {
      Closeables.close(all);
    }

    return results;
  }

  /**
   * Passing null for the method list skips collection, so a template without an etag handler
   * simply answers null.
   */
  ResourceHandler etag(long templateId)
  {
    return handler(ETAG_METHOD, templateId, null);
  }

  private ResourceHandler handler(String method, long templateId, List<String> availableMethods)
  {
    // A null or empty requested method, and below a null or empty handler method, both count as
    // GET, so they match each other.
    if (NullOrEmpty.nullOrEmpty(method))
    {
      method = HttpMethod.GET.method();
    }

    ResourceHandler handler = null;
    EntityCursor<ResourceHandler> handlers = null;

    try
    {
      // The inclusive range from templateId to templateId selects only this template's handlers.
      handlers = DataStore.track(this.handlersByTemplate.entities(templateId, true, templateId, true));

      for (ResourceHandler h : handlers)
      {
        String handlerMethod = NullOrEmpty.nullOrEmpty(h.method()) ? HttpMethod.GET.method() : h.method();

        if (availableMethods != null && !ETAG_METHOD.equals(h.method()))
        {
          availableMethods.add(handlerMethod);
        }

        // The comparison ignores case, and the first matching handler in index order wins; later
        // handlers with the same method are never reached.
        if (handlerMethod.equalsIgnoreCase(method))
        {
          handler = h;

          break;
        }
      }
    }
    finally
    {
      Closeables.close(handlers);
    }

    return handler;
  }

  /**
   * For example, "42" answers 42, while null or "abc" throws a 404 instead of a parse error.
   */
  private long parseId(String templateId)
  {
    if (templateId == null)
    {
      throw WebException.notFound();
    }

    try
    {
      return Long.parseLong(templateId);
    }
    catch (NumberFormatException e)
    {
      throw WebException.notFound();
    }
  }

  /**
   * Add filters to handle X3P based resource templates.
   * 
   * @param template
   *          The template receiving the pattern, priority and content.
   * @param content
   *          The X3P based file.
   * @param handlerReader
   *          The reader to load statements and statement parameters from xml.
   * @param eTagReader
   *          The reader to load etag statements and statement parameters from
   *          xml.
   * @throws IOException
   */
  private void readContent(final ResourceTemplate template, InputStream content, final ResourceHandlerReader handlerReader,
      final ResourceHandlerReader eTagReader) throws IOException
  {
    // Rejects content whose root element is not a resource template
    class IsResourceTemplate extends MatchFilter
    {
      /**
       * The selector keeps state across calls: once the first element matches the template path,
       * every later selector passes, while a different first element fails the whole upload with
       * 400.
       */
      public IsResourceTemplate()
      {
        super(new Selector<X3PSelector>()
        {
          @Override
          public Boolean apply(X3PSelector x)
          {
            if (!isResourceTemplate && x instanceof X3PElement && beforeRoot)
            {
              X3PElement e = (X3PElement)x;
              
              if (!e.getPath().equals(ResourceTemplatesProfile.TEMPLATE_PATH))
              {
                throw WebException.badRequest(Reason.reason("content", "Not a Resource Template"));
              }

              isResourceTemplate = true;
            }
            
            return isResourceTemplate;
          }
          
          private boolean isResourceTemplate = false;
          private boolean beforeRoot = true;
        });
      }
    }

    class TemplateFilter extends ElementFilter
    {
      TemplateFilter()
      {
        super(ResourceTemplatesProfile.TEMPLATE_PATH);
      }

      @Override
      protected void element(X3PPath path, X3PAttributes atts, String text, X3PFilter.Mutator mutator)
      {
        // Priority defaults to 0 when the attribute is missing; a non-numeric value throws
        // NumberFormatException, which store turns into an internal error.
        int priority = 0;
        
        String priorityValue = atts.get(ResourceTemplatesProfile.PRIORITY);
        
        if (priorityValue != null)
        {
          priority = Integer.parseInt(priorityValue);
        }
        
        String patternValue = atts.get(ResourceTemplatesProfile.PATTERN);
        
        template.priority(priority);
        template.pattern(patternValue);
      }
    }

    // The filters run while template.content reads the stream, so the pattern, the priority and
    // both readers' handlers and errors are only filled once that read finishes; validation has to
    // come after it.
    InputStream filtered = X3PFactory.newStream(content,
        Arrays.flatten(new X3PFilter[] { new IsResourceTemplate(), new TemplateFilter() }, eTagReader.filters(), handlerReader.filters()));

    try
    {
      template.content(filtered);
    }
    catch (X3PException e)
    {
      // Parse errors become a 400 reported against the content property.
      throw WebException.badRequest(Reason.reason("content", e.getMessage()));
    }
  }

  private void store(final Transaction txn, boolean overwrite, ResourceTemplate template, InputStream content)
  {
    ResourceHandlerReader handlerReader = new ResourceHandlerReader(X3PPath.path(ResourceTemplatesProfile.TEMPLATE,
        ResourceTemplatesProfile.HANDLER));
    ResourceHandlerReader eTagReader = new ResourceHandlerReader(X3PPath.path(ResourceTemplatesProfile.TEMPLATE,
        ResourceTemplatesProfile.ETAG));

    try
    {
      readContent(template, content, handlerReader, eTagReader);

      // Validation runs before the pattern is looked up and before any put, so invalid content
      // writes nothing once aborted.
      validate(template, eTagReader, handlerReader);

      // Check for overwrite case where the template already exists.
      ResourceTemplate existing = templateByPattern.get(template.uriTemplate().toString());

      // A match with the same id is the template being updated, so it is not a conflict.
      if (existing != null && template.templateId() != existing.templateId())
      {
        if (!overwrite)
        {
          throw WebException.badRequest(Reason.reason("pattern", "A resource with the specified template already exists"));
        }

        // Munge the ids to enable overwrite
        template.templateId(existing.templateId());
      }

      // Existing handlers of this id are deleted within txn before the new ones are put, so an
      // update or overwrite replaces the handler set instead of adding to it.
      if (template.templateId() != -1L)
      {
        EntityCursor<ResourceHandler> handlers = null;

        try
        {
          handlers = DataStore.track(this.handlersByTemplate.entities(txn, template.templateId(), true, template.templateId(), true, null));

          for (ResourceHandler handler = handlers.next(); handler != null; handler = handlers.next())
          {
            handlers.delete();
          }
        }
        finally
        {
          Closeables.close(handlers);
        }
      }

      template.modified(System.currentTimeMillis());

      this.templates.put(txn, template);

      // Etag handlers are stored first and marked by etag(); both sets take the template's id,
      // which the sequence assigns during the put above for a new template.
      for (ResourceHandler etag : eTagReader.handlers())
      {
        etag.templateId(template.templateId());

        etag.etag();

        this.handlers.put(txn, etag);
      }

      for (ResourceHandler handler : handlerReader.handlers())
      {
        handler.templateId(template.templateId());

        this.handlers.put(txn, handler);
      }
    }
    catch (WebException e)
    {
      // Every failure aborts txn here; a WebException keeps its status, while anything else is
      // wrapped as an internal error.
      DataStore.abort(txn);

      throw e;
    }
    catch (Throwable t)
    {
      DataStore.abort(txn);

      throw WebException.internalError(t);
    }
  }

  /**
   * The property path string names the field the violation concerns.
   */
  private String target(ConstraintViolation<?> violation)
  {
    return violation.getPropertyPath().toString();
  }

  /**
   * Reader parse errors and the constraint violations of the template, the etag handlers and the
   * handlers are gathered into one list, so a single 400 reports every problem at once.
   */
  private void validate(ResourceTemplate template, ResourceHandlerReader eTagReader, ResourceHandlerReader handlerReader)
  {
    List<Reason> reasons = new ArrayList<Reason>(eTagReader.errors());
    reasons.addAll(handlerReader.errors());

    for (ConstraintViolation<ResourceTemplate> violation : this.validator.validate(template))
    {
      reasons.add(Reason.reason(target(violation), violation.getMessage()));
    }

    for (ConstraintViolation<ResourceHandler> violation : this.validator.validate(eTagReader.handlers()))
    {
      reasons.add(Reason.reason(target(violation), violation.getMessage()));
    }

    for (ConstraintViolation<ResourceHandler> violation : this.validator.validate(handlerReader.handlers()))
    {
      reasons.add(Reason.reason(target(violation), violation.getMessage()));
    }

    if (!reasons.isEmpty())
    {
      throw WebException.badRequest(reasons);
    }
  }
}
