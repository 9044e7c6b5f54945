/*
 * Takes its folder from ApexConfig on activation, creating the folder and any missing parents, and
 * hands it out through home().
 */
package oracle.dbtools.rt.home;

import java.io.File;

import oracle.dbtools.apex.config.ApexConfig;
import oracle.dbtools.rt.service.ServiceProperties;
import oracle.dbtools.rt.service.model.Service;

@Service
public class Home {
	public File home() {
		return home;
	}

	protected void activate(ServiceProperties properties) {
		home = ApexConfig.apexConfig().getFolder();
		if (!home.exists()) {
			home.mkdirs();
		}
	}

	File home;
}
