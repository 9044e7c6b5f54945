/*
 * Turns X3P handler events into serialized XML by forwarding them to a SAX ContentHandler. That
 * handler is a JAXP TransformerHandler writing to a newline-normalized copy of the given
 * StreamResult, wrapped in XmlDecl. startDocument is only counted here; the real startDocument
 * reaches the serializer lazily, from preamble(), which runs before the first element, text,
 * processing instruction, skipped entity, stream or endDocument. Prefix mappings are not forwarded
 * directly: they are registered with a Namespaces object, whose NamespaceHandler callback passes
 * them on to the same serializer, and startElement/endElement bracket each element with
 * enter()/exit() on it. Every SAXException is rethrown unchecked.
 */
package oracle.dbtools.rt.x3p.impl;

import java.io.Closeable;
import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.x3p.Namespaces;
import oracle.dbtools.rt.x3p.X3PAttribute;
import oracle.dbtools.rt.x3p.X3PAttributes;
import oracle.dbtools.rt.x3p.X3PHandler;
import oracle.dbtools.rt.x3p.X3PPath;
import oracle.dbtools.rt.x3p.X3PWriterOptions;
import oracle.dbtools.rt.x3p.buffer.BufferHandle;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Implements Closeable so that closing the writer closes the serializer built in the constructor.
 */
class X3PWriter implements X3PHandler, Closeable
{
    /**
     * nsHandler is a field initializer, so it already exists when it is handed to Namespaces
     * below; output is kept only for getStreamResult().
     */
    public X3PWriter(final StreamResult output, final X3PWriterOptions options) throws IOException
    {
        this.output = output;
        serializer = newSerializer(output,options);
        namespaces = new Namespaces(nsHandler);
    }

    @Override
    public void characters(final char[] ch, final int start, final int length)
    {
        try
        {
            // suppress any whitespace before root element
            if (preRoot)
            {
                // trim() strips every char up to U+0020, so text such as "\n  " ahead of the root
                // is dropped. The first non-blank text clears preRoot, so whitespace after it is
                // written.
                if (new String(ch,start,length).trim().isEmpty())
                    return;
                preRoot = false;
            }

            preamble();
            serializer.characters(ch,start,length);
        }
        catch (final SAXException e)
        {
            throw wrap(e);
        }

    }

    @Override
    public void close() throws IOException
    {
        // Closing goes through the serializer object that newSerializer returned, not through the
        // StreamResult directly.
        Closeables.close(serializer);
    }

    @Override
    public void endDocument()
    {
        try
        {
            preamble();
            serializer.endDocument();
        }
        catch (final SAXException e)
        {
            throw wrap(e);
        }
    }

    @Override
    public void endElement(final QName name)
    {
        try
        {
            serializer.endElement(name.getNamespaceURI(), name.getLocalPart(),qName(name));
            // Balances the namespaces.enter() done in startNS for the matching start tag; a
            // missing exit would leave that element's scope open for its siblings.
            namespaces.exit();
        }
        catch (final SAXException e)
        {
            throw wrap(e);
        }
    }

    /**
     * Caller end-prefix events are ignored; the serializer only gets endPrefixMapping through
     * NamespaceHandler.end, and that handler is given only to Namespaces.
     */
    @Override
    public void endPrefixMapping(final String prefix)
    {
        // no-op
    }

    @Override
    public void processingInstruction(final String target, final String data)
    {
        try
        {
            preamble();
            serializer.processingInstruction(target,data);
        }
        catch (final SAXException e)
        {
            throw wrap(e);
        }
    }

    @Override
    public void skippedEntity(final String name)
    {
        try
        {
            preamble();
            serializer.skippedEntity(name);
        }
        catch (final SAXException e)
        {
            throw wrap(e);
        }
    }

    @Override
    public void startDocument()
    {
        // Only counts the event, so that preamble() can send startDocument to the serializer once,
        // just before the first real output.
        ++startDocumentEvent;
    }

    @Override
    public void startElement(final QName name, final X3PAttributes atts)
    {
        // Any element ends the pre-root phase, so whitespace text that follows it is no longer
        // suppressed.
        if (preRoot)
            preRoot = false;

        try
        {
            // preamble() runs before startNS so that the serializer has seen startDocument before
            // any prefix mapping that registering namespaces may forward to it.
            preamble();
            startNS(name,atts);

            final String uri = name.getNamespaceURI();
            final String localName = name.getLocalPart();
            final String qName = qName(name);
            // A null X3PAttributes reaches the serializer as null Attributes, not as an empty
            // list.
            final Attributes attrs = adapt(atts);
            serializer.startElement(uri, localName, qName, attrs);
        }
        catch (final SAXException e)
        {
            throw wrap(e);
        }
    }

    @Override
    public void startPrefixMapping(final String prefix, final String uri)
    {
        // Stored in Namespaces rather than sent on at once; forwarding to the serializer happens
        // through NamespaceHandler.start.
        namespaces.add(prefix,uri);
    }

    @Override
    public void stream(final BufferHandle stream)
    {
        try
        {
            // Only flushes the deferred startDocument; this method writes nothing from the buffer
            // handle.
            preamble();
        }
        catch (final SAXException e)
        {
            throw wrap(e);
        }
    }

    protected StreamResult getStreamResult()
    {
        return output;
    }

    private Attributes adapt(final X3PAttributes atts)
    {
        if (atts == null)
            return null;
        return new AttributesAdaptor(atts);
    }

    private void preamble() throws SAXException
    {
        // Sends startDocument only when exactly one startDocument was counted. For example, one
        // call gives a count of 1, the first output sends it, and the reset to 0 makes later calls
        // do nothing. With no startDocument call the serializer never gets one.
        if (startDocumentEvent == 1)
        {
            serializer.startDocument();
            startDocumentEvent = 0;
        }
    }

    private String qName(final QName name)
    {
        // QName never returns a null prefix, so for example QName("urn:x","item","p") gives
        // "p:item", and an empty prefix gives just "item".
        if (name.getPrefix().isEmpty())
            return name.getLocalPart();
        return name.getPrefix() + ":" + name.getLocalPart();
    }

    private void startNS(final QName name, final X3PAttributes attrs) throws SAXException
    {
        // The element's own prefix is always registered, even an empty one that binds the default
        // namespace.
        namespaces.add(name.getPrefix(),name.getNamespaceURI());

        if (attrs != null)
        {
            for (final X3PAttribute attribute : attrs)
            {
                final QName attrName = attribute.getName();
                // Attributes with an empty namespace URI are skipped, since an unprefixed
                // attribute belongs to no namespace and needs no mapping.
                if (!attrName.getNamespaceURI().isEmpty())
                    namespaces.add(attrName.getPrefix(),attrName.getNamespaceURI());
            }
        }

        // enter() comes after all of this element's bindings are added, so they belong to its
        // scope.
        namespaces.enter();
    }


    private RuntimeException wrap(final SAXException e)
    {
        return new RuntimeException(e);
    }

    /**
     * Builds the space-separated value for CDATA_SECTION_ELEMENTS from the last segment of each
     * path. For example, paths ending in "a" (no namespace) and in "b" of "urn:x" give "a urn:x:b
     * ", with a trailing space.
     */
    private static String cdata(final X3PPath[] cData)
    {
        final StringBuilder builder = new StringBuilder();

        for (final X3PPath path : cData)
        {
            final QName lastSegment = path.lastSegment();
            final String ns = lastSegment.getNamespaceURI();
            final String localPart = lastSegment.getLocalPart();

            if (!ns.isEmpty())
            {
                builder.append(ns);
                builder.append(':');
            }

            builder.append(localPart);
            builder.append(' ');
        }

        return builder.toString();
    }

    private static ContentHandler newSerializer(final StreamResult output, final X3PWriterOptions options)
        throws IOException
    {
        final TransformerFactory transFact = ForceTransformerFactory.newInstance();
        // The cast throws ClassCastException if the factory does not support SAX handlers.
        final SAXTransformerFactory saxTransFact = (SAXTransformerFactory)transFact;

        try
        {
            final TransformerHandler handler = saxTransFact.newTransformerHandler();
            final Transformer transformer = handler.getTransformer();

            // The transformer itself never writes a declaration; whether one is emitted is passed
            // to XmlDecl through options.emitDecl().
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");

            if (options.indent())
                transformer.setOutputProperty(OutputKeys.INDENT,"yes");
            else
                transformer.setOutputProperty(OutputKeys.INDENT,"no");

            // The property is set only when at least one CDATA path is configured.
            if (options.cData().length > 0)
            {
                transformer.setOutputProperty(OutputKeys.CDATA_SECTION_ELEMENTS,cdata(options.cData()));
            }

            // The transformer and XmlDecl are given the same normalized writer, so both write into
            // one stream.
            final StreamResult out = NewlineNormalizer.normalize(output);
            handler.setResult(out);
            return new XmlDecl(options.emitDecl(),handler,out.getWriter());
        }
        catch (final TransformerConfigurationException e)
        {
            // Configuration failures are rethrown unchecked, not as the IOException this method
            // declares.
            throw new RuntimeException(e);
        }
    }

    private final NamespaceHandler nsHandler = new NamespaceHandler();
    private final StreamResult output;
    /**
     * True until the first element or the first non-blank text, and while true, blank text is
     * discarded.
     */
    private boolean preRoot = true;
    private final ContentHandler serializer;
    /**
     * Counts startDocument calls that preamble() has not yet forwarded; reset to 0 once forwarded.
     */
    private int startDocumentEvent = 0;
    private final Namespaces namespaces;

    /**
     * Presents X3PAttributes as SAX Attributes, with indexes taken from iteration order; every
     * name lookup is a linear scan.
     */
    private static final class AttributesAdaptor implements Attributes
    {
        private AttributesAdaptor(final X3PAttributes atts)
        {
            super();
            this.atts = atts;
        }

        @Override
        public int getIndex(final String qName)
        {
            // Splits at the first colon, so "p:id" looks for prefix "p" and local name "id", while
            // "id" looks for an empty prefix; the result is -1 when nothing matches.
            String prefix = "";
            String localName = qName;
            final int colon = qName.indexOf(':');

            if (colon != -1)
            {
                prefix = qName.substring(0,colon);
                localName = qName.substring(colon+1);
            }

            int pos = 0;
            for (final X3PAttribute attribute : atts)
            {
                final QName name = attribute.getName();
                if (prefix.equals(name.getPrefix()) && localName.equals(name.getLocalPart()))
                    return pos;
                pos += 1;
            }

            return -1;
        }

        @Override
        public int getIndex(final String uri, final String localName)
        {
            int pos = 0;
            for (final X3PAttribute attribute : atts)
            {
                final QName name = attribute.getName();
                if (uri.equals(name.getNamespaceURI()) && localName.equals(name.getLocalPart()))
                    return pos;
                pos += 1;
            }

            return -1;
        }

        @Override
        public int getLength()
        {
            return atts.size();
        }

        @Override
        public String getLocalName(final int index)
        {
            int pos = 0;
            for (final X3PAttribute attribute : atts)
            {
                if (pos == index)
                    return attribute.getName().getLocalPart();
                pos += 1;
            }

            // An index outside 0..size-1 falls through the loop and gives null, as it also does
            // for getQName and getURI.
            return null;
        }

        @Override
        public String getQName(final int index)
        {
            int pos = 0;
            for (final X3PAttribute attribute : atts)
            {
                if (pos == index)
                {
                    final QName name = attribute.getName();
                    final String prefix = name.getPrefix();
                    final String localName = name.getLocalPart();
                    if (prefix.isEmpty())
                        return localName;
                    else
                        return prefix + ":" + localName;
                }
                pos += 1;
            }

            return null;
        }

        @Override
        public String getType(final int index)
        {
            return "";
        }

        @Override
        public String getType(final String qName)
        {
            return "";
        }

        @Override
        public String getType(final String uri, final String localName)
        {
            return "";
        }

        @Override
        public String getURI(final int index)
        {
            int pos = 0;
            for (final X3PAttribute attribute : atts)
            {
                if (pos == index)
                    return attribute.getName().getNamespaceURI();
                pos += 1;
            }

            return null;
        }

        @Override
        public String getValue(final int index)
        {
            // Unlike the other index lookups, this one delegates straight to atts.get(index)
            // rather than iterating.
            return atts.get(index);
        }

        @Override
        public String getValue(final String qName)
        {
            return null;
        }

        @Override
        public String getValue(final String uri, final String localName)
        {
            // The lookup key is built from URI and local name only, with no prefix.
            final QName name = new QName(uri,localName);
            return atts.get(name);
        }

        @Override
        public String toString()
        {
            // Produces for example "[p:id=7, name=x, ]", with a separator after each entry, the
            // last one included.
            final StringBuilder builder = new StringBuilder();
            builder.append('[');

            for (final X3PAttribute attribute : atts)
            {
                final QName name = attribute.getName();
                if (name.getPrefix().isEmpty())
                    builder.append(name.getLocalPart());
                else
                {
                    builder.append(name.getPrefix());
                    builder.append(':');
                    builder.append(name.getLocalPart());
                }
                builder.append('=');
                builder.append(attribute.getValue());
                builder.append(", ");
            }

            builder.append(']');
            return builder.toString();
        }

        private final X3PAttributes atts;
    }

    /**
     * A non-static inner class, so that the callbacks reach this writer's serializer and wrap();
     * it is the only route by which prefix mappings get to the serializer.
     */
    private class NamespaceHandler implements Namespaces.Handler
    {
        @Override
        public void end(final String prefix)
        {
            try {
                serializer.endPrefixMapping(prefix);
            } catch (final SAXException e) {
                throw wrap(e);
            }
        }

        @Override
        public void start(final String prefix, final String uri)
        {
            try {
                serializer.startPrefixMapping(prefix,uri);
            } catch (final SAXException e) {
                throw wrap(e);
            }
        }
    }
}
