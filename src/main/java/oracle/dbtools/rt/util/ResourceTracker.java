package oracle.dbtools.rt.util;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.apex.utilities.Closeables;

/**
 * Resource tracking utilities.
 *
 */
public abstract class ResourceTracker {
	
	/**
	 * Prints the stack trace of resources which have been tracked but not
	 * reported closed to {@link System#err}.
	 * 
	 * @throws IOException
	 */
	public static void dumpLeaks() throws IOException {
		dumpLeaks(System.err);
	}
	
	/**
	 * Prints the stack trace of resources which have been tracked but not
	 * reported closed to <code>s</code>.
	 * 
	 * @param s - e.g., {@link System#err}
	 * @throws IOException
	 */
	public static void dumpLeaks(PrintStream s) throws IOException {
		
		// Only resources tracked on the calling thread are visible, because the registry is
		// thread-local.
		if (!getRESOURCES().isEmpty()) {
			
			s.println(getRESOURCES().size() + " resources not closed in thread: " + Thread.currentThread());
			
			// Iterates over a copy so that entries removed while resources are closed cannot break
			// the loop.
			Set<Map.Entry<Object, Resources.Resource>> entries = new HashSet<Map.Entry<Object, Resources.Resource>>(getRESOURCES().entrySet());  
			
			for (Map.Entry<Object, Resources.Resource> resource : entries){
				Object r = resource.getKey();
				s.println("Resource:\n\t" + r);
				s.println("Id:\n\t" + resource.getValue().first());
				s.println("Created at:\n");
				for (StackTraceElement e : resource.getValue().second()) {
					s.print("\t");
					s.println(e);
				}
				// Each leaked resource is closed after its report is printed.
				Closeables.close(r);
			}
		}
	}
	
	/**
	 * Returns the id for <code>in</code>.
	 * 
	 * @param in
	 * @return the id for <code>in</code>.
	 */
	public static long id(Object in) { 
		
		if (in instanceof TrackedResource) {
			return ((TrackedResource) in).id();
		}
		// Returns -1 for an object that is not tracked on this thread.
		return getRESOURCES().id(in);
	}
	
	/**
	 * Releases <code>resource</code>.
	 * 
	 * @param resource
	 */
	public static void release(Object resource) {
		getRESOURCES().remove(resource);
	}
	
	/**
	 * Clears the current tracked resources.
	 * 
	 */
	public static void reset() {
		getRESOURCES().clear();
	}
	
	/**
	 * Returns a tracked version of <code>in</code>.
	 * 
	 * @param in
	 * @return a tracked version of <code>in</code>.
	 */
	public static InputStream track(InputStream in) {
		return new TrackedInputStream(in);
	}
	
	/**
	 * Tracks <code>resource</code>.
	 * @param resource
	 */
	public static void track(Object resource) {
		// Tracking the same object again replaces its entry with a new id and the current stack.
		getRESOURCES().put(resource, Thread.currentThread().getStackTrace());
	}
	
	/**
	 * Returns a tracked output stream over <code>out</code>.
	 * 
	 * @param out
	 * @return a tracked output stream over <code>out</code>.
	 */
	public static OutputStream track(OutputStream out) {
		return new TrackedOuputStream(out);
	}
	
	private static Resources getRESOURCES() {
		return RESOURCES.get();
	}
	
	/**
	 * Per-thread registry keyed by object identity, so equal but distinct resources are tracked
	 * separately.
	 */
	static final class Resources {
		public void clear() {
			resources.clear();
		}
		
		public Set<Map.Entry<Object, Resource>> entrySet() {
			return resources.entrySet();
		}
		
		public long id(Object in) {
			Resource r = resources.get(in);
			return r == null ? -1 : r.first();
		}
		
		public boolean isEmpty() {
			return (size() == 0);
		}
		
		public void remove(Object resource) {
			resources.remove(resource);
		}
		
		public int size() {
			return resources.size();
		}
		
		static final class Resource extends Pair<Long, StackTraceElement[]> {
			
			Resource(long id, StackTraceElement[] stack) {
				super(id, stack);
			}
		}
		
		void put(Object resource, StackTraceElement[] stack) {
			// Ids start at 1 and increase within one thread's registry, so they are unique only
			// per thread.
			resources.put(resource, new Resource(++id, stack));
		}
		
		private long id = 0;
		private final Map<Object, Resource> resources = new IdentityHashMap<Object, Resource>();
	}
	
	private static class TrackedInputStream extends FilterInputStream implements TrackedResource {
		/**
		 * @param in
		 */
		protected TrackedInputStream(InputStream in) {
			super(in);
			// The wrapped stream is registered, not this wrapper. id and release look up the same
			// wrapped object.
			ResourceTracker.track((Object) in);
		}
		
		/* (non-Javadoc)
		 * @see java.io.FilterInputStream#close()
		 */
		@Override
		public void close() throws IOException {
			// Released before closing so the entry is dropped even if close throws.
			ResourceTracker.release(in);
			super.close();
		}
		
		@Override
		public long id() {
			return ResourceTracker.id(in);
		}
	}
	
	private static class TrackedOuputStream extends FilterOutputStream implements TrackedResource {
		/**
		 * @param out
		 */
		TrackedOuputStream(OutputStream out) {
			super(out);
			ResourceTracker.track((Object) out);
		}
		
		/* (non-Javadoc)
		 * @see java.io.FilterOutputStream#close()
		 */
		@Override
		public void close() throws IOException {
			// Released before closing so the entry is dropped even if close throws.
			ResourceTracker.release(out);
			super.close();
		}
		
		@Override
		public long id() {
			return ResourceTracker.id(out);
		}
	}
	
	/**
	 * Interface for a resource which provides a unique id.
	 * 
	 */
	public static interface TrackedResource {
		public long id();
	}
	
	/**
	 * Each thread gets its own registry lazily on first access.
	 */
	private static final ThreadLocal<Resources> RESOURCES = new ThreadLocal<Resources>() { 
		
		/* (non-Javadoc)
		 * @see java.lang.ThreadLocal#initialValue()
		 */
		@Override
		protected Resources initialValue() {
			return new Resources();
		}
	};
}
