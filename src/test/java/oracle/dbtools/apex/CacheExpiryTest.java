package oracle.dbtools.apex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;

import org.junit.Test;

import oracle.dbtools.rt.web.WebApp;

/**
 * An expiring cache of downloaded files: the monitor sweeps it every apex.cache.monitorInterval minutes and
 * removes the entries older than apex.cache.expiration. The sweep is run here at once, on an entry
 * made older, rather than after minutes of waiting.
 */
public class CacheExpiryTest {

	@Test
	public void anEntryExpiresAsTheSettingsSay() throws Exception {
		try (WebApp app = new WebApp().configure("apex.cache.caching", "true", "apex.cache.procedureNameList", "get_*", "apex.cache.type", "expire",
				"apex.cache.expiration", "2", "apex.cache.duration", "minutes", "apex.cache.monitorInterval", "1")) {
			assertEquals(200, app.get("get_file?p_name=readme.txt").statusCode());
			try (Connection db = Requests.database(app)) {
				// With every file row gone, any later 200 can only come from the cache.
				db.createStatement().executeUpdate("DELETE FROM FLOWS_FILES.WWV_FLOW_FILE_OBJECTS$");
				db.commit();
			}
			Object monitor = call(app, "CacheMonitor", null, "getInstance");
			// A monitor interval of 1 minute is 60000 ms.
			assertEquals(60000L, call(app, "CacheMonitor", monitor, "getMonitorInterval"));
			Object manager = call(app, "CacheManager", null, "getInstance");
			// the entry is added after the file has been sent
			Method info = manager.getClass().getMethod("getCacheInfo", String.class);
			Object entry = info.invoke(manager, "/apex/get_file?p_name=readme.txt");
			// This waits up to 100 × 20 ms = 2 s for the entry.
			for (int i = 0; entry == null && i < 100; i++) {
				Thread.sleep(20);
				entry = info.invoke(manager, "/apex/get_file?p_name=readme.txt");
			}
			// Ageing the entry through its creation time stands in for waiting.
			Field created = entry.getClass().getDeclaredField("_createdTime");
			created.setAccessible(true);

			// At 60 s old, the entry is under the 2-minute (120 s) expiration, so the sweep keeps
			// it.
			created.setLong(entry, created.getLong(entry) - 60000);
			call(app, "CacheManager", manager, "removeExpiredItems");
			assertEquals("served from the cache", 200, app.get("get_file?p_name=readme.txt").statusCode());

			// Now 121 s old, it is past 120 s, so the sweep removes it and deletes its file.
			created.setLong(entry, created.getLong(entry) - 61000);
			call(app, "CacheManager", manager, "removeExpiredItems");
			File file = (File) entry.getClass().getMethod("getFile").invoke(entry);
			// no cache folder set: the default one
			assertEquals(new File(System.getProperty("java.io.tmpdir"), "apex/cache"), file.getParentFile());
			assertFalse(file.exists());
			assertEquals(404, app.get("get_file?p_name=readme.txt").statusCode());

			// caching switched off, with no procedures: no cache is left for a sweep
			assertEquals(200, app.send("POST", "listenerAdmin", "admin", "apex.cache.caching", "false", "apex.cache.procedureNameList", "").statusCode());
			// With caching off, the sweep must still run without failing.
			call(app, "CacheManager", manager, "removeExpiredItems");
		}
	}

	private static Object call(WebApp app, String cls, Object on, String method) throws Exception {
		// These classes are reached through the application's class loader, and only public
		// no-argument methods can be called. A null target calls a static method.
		return app.classLoader().loadClass("oracle.dbtools.apex.cache." + cls).getMethod(method).invoke(on);
	}
}
