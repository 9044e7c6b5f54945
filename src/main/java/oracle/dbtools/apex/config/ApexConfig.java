/*
 * Keeps one process-wide set of string settings for the web application, reached through
 * apexConfig(). init picks the settings folder from the servlet context and candidate locations,
 * then loads any existing file into an insertion-ordered map. Reads and writes before init throw
 * IllegalStateException. store writes the file and then notifies each registered listener, and
 * destroy clears all state so that a later init starts over.
 */
package oracle.dbtools.apex.config;

import java.io.File;
import java.io.IOException;
import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

public class ApexConfig implements Iterable<String> {

    public interface ChangeListener extends EventListener {
	public void apexConfigChanged(ApexConfig config);
    }

    public void addChangeListener(ChangeListener listener) {
	listeners.add(listener);
	// A listener added after init, while the file exists, is notified at once so it sees the
	// loaded settings without waiting for the next store.
	if (location != null && exists())
	    listener.apexConfigChanged(this);
    }

    public void destroy() {
	location = null;
	mountPoint = null;
	properties = null;
	version = null;
	listeners.clear();
    }

    public boolean exists() {
	return getFile().exists();
    }

    public String get(String key) {
	if (properties == null)
	    throw notInitialized();
	return properties.get(key);
    }

    public String get(String key, String defaultValue) {
	String value = get(key);
	return value == null ? defaultValue : value;
    }

    public File getFolder() {
	if (location == null)
	    throw notInitialized();
	return location.getFolder();
    }

    public String getMountPoint() {
	if (mountPoint == null)
	    throw notInitialized();
	return mountPoint;
    }

    public synchronized void init(ServletContext config) {
	// Only the first call after construction or destroy does any work; later calls leave the
	// chosen location and loaded settings untouched.
	if (location == null) {
	    version = config.getInitParameter("version");
	    location = new ApexConfigFile();
	    mountPoint = mountPoint(config);

	    String webXmlLocation = config.getInitParameter("config.dir");
	    if (webXmlLocation != null) {
		// A trailing separator is added unless the value already ends in a forward or backward
		// slash, so the mount point is joined as a subfolder.
		if ((!webXmlLocation.endsWith("/")) && (!webXmlLocation.endsWith("\\")))
		    webXmlLocation = webXmlLocation + "/";
	    }
    
	    if (webXmlLocation!=null) {
		// Order matters: choose first takes the earliest candidate already holding the file.
		// Otherwise it takes the earliest usable folder: config.dir always, the per-mount home and
		// temp folders only if they exist, and the bare home folder never.
		location.addCandidateLocation(webXmlLocation + mountPoint, ApexConfigFile.Weight.MUST_USE);		
	    }
	   
	    location.addCandidateLocation("${user.home}/" + mountPoint, ApexConfigFile.Weight.IF_FOLDER_EXISTS);
	    location.addCandidateLocation("${java.io.tmpdir}/" + mountPoint, ApexConfigFile.Weight.IF_FOLDER_EXISTS);
	  
	    location.addCandidateLocation("${user.home}/", ApexConfigFile.Weight.IF_EXISTS);	
	  
	    location.choose();

	    properties = new LinkedHashMap<String, String>();
	    // With no file yet the map stays empty; a read failure is rethrown unchecked, so init
	    // fails instead of returning normally.
	    if (exists()) {
		try {
		    serializer.read(this);
		} catch (IOException e) {
		    throw new RuntimeException(e);
		}
	    }
	    System.out.println("Using config file: " + location.getFile());
	}
    }

    @Override
    public Iterator<String> iterator() {
	return keySet().iterator();
    }

    public Set<String> keySet() {
	if (properties == null)
	    throw notInitialized();
	return properties.keySet();
    }

    public void put(final Map<String, String> values) {
	if (properties == null)
	    throw notInitialized();
	properties.putAll(values);
    }

    /**
     * Arguments are taken as key, value, key, value; an odd count throws
     * ArrayIndexOutOfBoundsException when the last key has no value, and a repeated key keeps its
     * last value.
     */
    public void put(final String... keyValuePairs) {
	final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
	for (int i = 0; i < keyValuePairs.length; i++) {
	    String key = keyValuePairs[i];
	    String value = keyValuePairs[++i];
	    values.put(key, value);
	}
	put(values);
    }

    public void remove(String key) {
	properties.remove(key);
    }

    public void removeChangeListener(ChangeListener listener) {
	listeners.remove(listener);
    }

    /**
     * Each inner array is a group of keys written in that order; listeners are told afterwards
     * even if nothing changed in memory.
     */
    public void store(String[][] preferredOrder) throws IOException {
	serializer.write(this, preferredOrder);
	changed();
    }

    /** Tells the listeners of the config as it is in memory, without storing it. */
    public void changed() {
	for (ChangeListener listener : listeners)
	    listener.apexConfigChanged(this);
    }

    public String version() {
	return version;
    }

    File getFile() {
	if (location == null)
	    throw notInitialized();
	return location.getFile();
    }

    public static ApexConfig apexConfig() {
	return INSTANCE;
    }

    private static String mountPoint(ServletContext config) {
	return ServletContexts.getContextPath(config);
    }

    private static IllegalStateException notInitialized() {
	return new IllegalStateException("Not yet initialised");
    }

    private ApexConfig() {
	serializer = new ApexConfigSerializer();
    }

    private final Set<ChangeListener> listeners = new LinkedHashSet<ChangeListener>();
    private ApexConfigFile location = null;
    private String mountPoint = null;
    private Map<String, String> properties = null;
    private final ApexConfigSerializer serializer;
    private String version = null;

    private final static ApexConfig INSTANCE = new ApexConfig();
}
