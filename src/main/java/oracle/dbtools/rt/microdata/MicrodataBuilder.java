/*
 * Builds an in-memory tree of microdata items through a fluent, stack-based API. A stack holds the
 * item being filled. enter pushes a new item, either as a new root when no property names are
 * given or nested under the current item for each name given, and exit pops it. text, timestamp
 * and uri add values to the item on top of the stack; uri first resolves its value against the
 * base URI passed to microdata. Calls must be balanced, with each exit matching an earlier enter.
 */
package oracle.dbtools.rt.microdata;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import oracle.dbtools.rt.uri.URIs;
import oracle.dbtools.rt.util.NullOrEmpty;

public class MicrodataBuilder
{
    public enum Kind
    {
        ITEM, ROOT, TEXT, TIMESTAMP, URI
    }

    /**
     * Inner rather than static, so that uri can read the enclosing builder's base URI.
     */
    public final class MicrodataItem
    {
        @Override
        public String toString()
        {
            StringBuilder b = new StringBuilder("{");
            if (type != null) {
                b.append(type);
                b.append(",");
            }
            if (id != null) {
                b.append(id);
                b.append(",");
            }
            b.append(values.toString());
            b.append("}");
            return b.toString();
        }

        private MicrodataItem(String type, String id)
        {
            this.type = type;
            this.id = id;
        }

        public String id()
        {
            return id;
        }

        public Set<String> propertyNames()
        {
            return values.keySet();
        }

        public String type()
        {
            return type;
        }

        public MicrodataValue value(String property)
        {
            return values.get(property);
        }

        /**
         * Creates one child and adds that same object under every named property, so an item
         * entered under two names is shared, not copied; the builder pushes it so it receives
         * later values.
         */
        MicrodataItem enter(String type, String id, String... names)
        {
            MicrodataItem item = new MicrodataItem(type, id);
            for (String name : names) {
                MicrodataValue existing = values.get(name);
                if (existing == null) {
                    existing = new MicrodataValue(Kind.ITEM);
                    values.put(name, existing);
                }
                existing.values(item);
            }
            return item;
        }

        /**
         * Each name gets its own value list, created with the TEXT kind the first time the name is
         * used on this item; later calls append, so text("a","p") then text("b","p") gives p=[a,
         * b].
         */
        void text(String text, String... names)
        {
            for (String name : names) {
                MicrodataValue existing = values.get(name);
                if (existing == null) {
                    existing = new MicrodataValue(Kind.TEXT);
                    values.put(name, existing);
                }
                existing.values(text);
            }
        }

        void timestamp(String timestamp, String... names)
        {
            for (String name : names) {
                MicrodataValue existing = values.get(name);
                if (existing == null) {
                    existing = new MicrodataValue(Kind.TIMESTAMP);
                    values.put(name, existing);
                }
                existing.values(timestamp);
            }
        }

        void uri(String uri, String... names)
        {
            for (String name : names) {
                MicrodataValue existing = values.get(name);
                if (existing == null) {
                    existing = new MicrodataValue(Kind.URI);
                    values.put(name, existing);
                }
                String absoluteUri = URIs.resolve(MicrodataBuilder.this.baseUri, uri).toString();
                existing.values(absoluteUri);
            }
        }

        private final String id;

        /**
         * Insertion-ordered, so property names come back in the order they were first written.
         */
        private final Map<String, MicrodataValue> values = new LinkedHashMap<String, MicrodataValue>();

        private final String type;
    }

    /**
     * Holds every value added under one property name in one untyped list; the kind is set when
     * the list is created and does not change with later additions.
     */
    final class MicrodataValue
    {
        private MicrodataValue(final Kind kind)
        {
            this.kind = kind;
        }

        /**
         * Returns the same list as values(), cast without a check, so callers choose between
         * items() and values() by kind rather than by element type.
         */
        public List<MicrodataItem> items()
        {
            return (List<MicrodataItem>) (List<? extends Object>) values;
        }

        public Kind kind()
        {
            return kind;
        }

        public List<String> values()
        {
            return (List<String>) (List<? extends Object>) values;
        }

        void values(Object... values)
        {
            for (Object value : values) {
                this.values.add(value);
            }
        }
        @Override
        public String toString()
        {
            return values.toString();
        }
        private final Kind kind;

        private final List<Object> values = new ArrayList<Object>();
    }

    public MicrodataBuilder enter(String type, String id, String... names)
    {
        MicrodataItem item = null;
        // No names, including an empty varargs array, means a new root item; this branch works
        // with an empty stack, whereas a named enter needs a current item.
        if (NullOrEmpty.nullOrEmpty(names)) {
            item = new MicrodataItem(type, id);
            rootItems.add(item);
        } else {
            item = current().enter(type, id, names);
        }
        context.push(item);
        return this;
    }

    public MicrodataBuilder exit()
    {
        // Popping an empty stack throws EmptyStackException, so an unmatched exit fails instead of
        // being ignored.
        context.pop();
        return this;
    }

    public List<MicrodataItem> items()
    {
        return rootItems;
    }

    public MicrodataBuilder text(String text, String... names)
    {
        current().text(text, names);
        return this;
    }

    public MicrodataBuilder timestamp(String timestamp, String... names)
    {
        current().timestamp(timestamp, names);
        return this;
    }

    public MicrodataBuilder uri(String uri, String... names)
    {
        current().uri(uri, names);
        return this;
    }

    private MicrodataBuilder(URI baseUri)
    {
        this.baseUri = baseUri;
    }

    /**
     * Any value added before the first enter, or after the last root has been exited, ends here
     * with IllegalStateException.
     */
    private MicrodataItem current()
    {
        if (context.isEmpty())
            throw new IllegalStateException("No microdata context");
        return context.peek();
    }

    private Stack<MicrodataItem> context = new Stack<MicrodataItem>();

    private final URI baseUri;

    private List<MicrodataItem> rootItems = new ArrayList<MicrodataItem>();

    public static MicrodataBuilder microdata(URI baseUri)
    {
        return new MicrodataBuilder(baseUri);
    }
}
