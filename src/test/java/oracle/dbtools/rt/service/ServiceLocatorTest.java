/*
 * Checks that ServiceLocator, given service classes, injects a reference declared on a superclass
 * by matching properties, activates an immediate service with its properties, and deactivates it
 * on teardown. The @After teardown resets the locator, so each setup starts empty.
 */
package oracle.dbtools.rt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import oracle.dbtools.rt.service.model.Property;
import oracle.dbtools.rt.service.model.Reference;
import oracle.dbtools.rt.service.model.Service;

import org.junit.After;
import org.junit.Test;

public class ServiceLocatorTest {

	@After
	public void teardown() {
		ServiceLocator.teardown();
	}

	@Test
	public void injectsInheritedReferencesAndActivates() {
		ServiceLocator.setup(Client.class, Provided.class);
		// Client is immediate, so setup alone activates it, and the log would end in "without
		// reference" if the inherited field were unset at that point.
		assertEquals("activate {k=v}", Client.log);
		Client client = ServiceLocator.acquire(Client.class);
		// Looking up Runnable with k=v finds Provided, the same instance that was injected into
		// the client.
		Provided provided = (Provided) ServiceLocator.acquire(Runnable.class, "k", "v");
		assertSame(provided, client.runnable);
		try {
			ServiceLocator.acquire(Runnable.class, "k", "w");
			fail();
		} catch (ServiceLocatorException e) {
			// no provider with that property
		}
		// Teardown deactivates the client, which appends to the static log.
		ServiceLocator.teardown();
		assertEquals("activate {k=v} deactivate", Client.log);
	}

	public static class Base {
		/**
		 * Only a Runnable service with the property k=v satisfies this reference.
		 */
		@Reference(properties = @Property(name = "k", value = "v"))
		Runnable runnable;

		protected void setRunnable(Runnable r) {
			runnable = r;
		}
	}

	@Service(immediate = true, properties = @Property(name = "k", value = "v"))
	public static class Client extends Base {
		/**
		 * Static so the test can read what the instance recorded; each activation overwrites it.
		 */
		static String log;

		protected void activate(ServiceProperties props) {
			log = "activate " + props + (runnable == null ? " without reference" : "");
		}

		protected void deactivate(ServiceProperties props) {
			log += " deactivate";
		}
	}

	@Service(properties = @Property(name = "k", value = "v"))
	public static class Provided implements Runnable {
		@Override
		public void run() {
		}
	}
}
