/*
 * On servlet context start, brings the application up in a fixed order: configuration from the
 * context, then connections, cache and security, then any processors named in the comma-delimited
 * "apex.extentions" setting, and finally the service locator. Context shutdown tears the service
 * locator down, but only if this listener started things up.
 */
package oracle.dbtools.rt.web;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.dbtools.apex.Connections;
import oracle.dbtools.apex.cache.CacheManager;
import oracle.dbtools.apex.config.ApexConfig;
import oracle.dbtools.apex.hooks.ProcessorRegistry;
import oracle.dbtools.apex.security.Security;
import oracle.dbtools.apex.utilities.Text;
import oracle.dbtools.rt.service.ServiceLocator;

public class SCListener implements ServletContextListener {

	@Override
	public void contextDestroyed(ServletContextEvent evt) {
		if (initialized) {
			ServiceLocator.teardown();
		}
	}

	@Override
	public void contextInitialized(ServletContextEvent evt) {
		if (!initialized) {
			initialized = true;

			ServletContext ctx = evt.getServletContext();
			
			try {
				// Configuration is loaded before every later step because the extension lookup
				// below reads from it.
				ApexConfig.apexConfig().init(ctx);
				Connections.init(ctx);

				CacheManager.init();
				Security.init();

				String exts = ApexConfig.apexConfig().get("apex.extentions");
				if (exts != null) {
					ProcessorRegistry.register(Text.commaDelimited(exts));	
				}
				
				// initialize Service Locator to pick up service instances
				// in this web application
				ServiceLocator.setup(getClass().getClassLoader());
			}
			catch(IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Per listener instance, not static, so the once-only guard applies to this object alone.
	 */
	private boolean initialized = false;
}
