package oracle.dbtools.apex.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import oracle.dbtools.apex.config.ApexConfig;
import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.util.Files;

/**
 * Static holder for the cache locations: a directory for the cached response files and a separate
 * path for the serialized entry map. init must run before getCacheTempFileName.
 */
public class CacheFile {
	/**
	 * specifies the cache file name used to store the cache information.
	 */
	private static final String CACHE_FILE = "apex-cache.ser";
	/**
	 * specifies the full path of the cache directory
	 */
	private static String CACHE_FILE_LOC = null;
	/**
	 * name of the cache folder
	 */
	private static final String CACHE_FOLDER = "cache";
	/**
	 * guards updates of the cache location settings
	 */
	private static final Object LOCK = new Object();

	private static String _cacheDir = null;

	private static String _cacheFile = null;

	/**
	 * Gets the default cache file location using system temp folder
	 */
	public static File defaultCacheLocation() {
		// Builds the default path from the java.io.tmpdir token, then the mount point, then the
		// cache folder, so each mount point gets its own subfolder.
		return Files.file(Files.file(Files.file("${java.io.tmpdir}"), ApexConfig.apexConfig().getMountPoint()), CACHE_FOLDER);
	}

	/**
	 * Gets the user-defined cache file location
	 */
	public static String getCacheDirectory() {
		return _cacheDir;
	}

	/**
	 * Generate a new cache file name
	 */
	public static String getCacheTempFileName() throws IOException {
		// CACHE_FILE_LOC stays null until init or setFileLocation(String) runs, and new
		// File((String) null) throws NullPointerException.
		File dir = new File(CACHE_FILE_LOC);

		// createTempFile inserts a unique part between the prefix and suffix and creates the empty
		// file, so concurrent callers never get the same name.
		return File.createTempFile("apex", ".cache", dir).getAbsolutePath();
	}

	/**
	 * Initialize the cache value
	 */
	public static void init(String cacheDir) {
		_cacheDir = cacheDir;
		setFileLocation();
		// The map file is placed under the config folder's cache subfolder whatever cacheDir is,
		// so cacheDir only moves the response files.
		setCacheFileName();
	}

	/**
	 * Loads the map that contains the cache information
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, CacheInfo> reloadCacheMap(boolean isDeleteFile) {
		Map<String, CacheInfo> cacheMap = null;

		// Returns null when no file name is set, the file is missing, or reading fails.
		if (_cacheFile != null && fileExists(_cacheFile)) {
			File file = null;
			FileInputStream fis = null;
			ObjectInputStream ois = null;

			try {
				file = new File(_cacheFile);

				fis = new FileInputStream(file);

				ois = new ObjectInputStream(fis);
				cacheMap = (Map<String, CacheInfo>) ois.readObject();
			} catch (InvalidClassException e) { // this is thrown when the cache files were generated using a previous version
				System.out.println("Previous version of cache file found.  Creating new cache file.");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				Closeables.close(ois, fis);

				// After any read attempt, successful or not, the file is deleted or renamed to
				// "apex-cache.ser.<millis>", so the same map is never loaded twice.
				if (file != null && file.exists()) {
					if (isDeleteFile)
						file.delete();
					else
						file.renameTo(new File(file.getAbsoluteFile() + "." + System.currentTimeMillis()));
				}
			}
		}

		return cacheMap;
	}

	/**
	 * Saves the map that contains the cache information
	 */
	public static boolean saveCacheMap(Map<String, CacheInfo> cacheMap) {
		// Returns false only when no file name is set. A write failure is printed and still
		// returns true.
		if (_cacheFile == null) {
			return false;
		}

		File file = null;
		file = new File(_cacheFile);

		// Any earlier file is renamed aside with a millisecond suffix rather than overwritten.
		if (file.exists()) {
			file.renameTo(new File(file.getAbsoluteFile() + "." + System.currentTimeMillis()));
		}

		ObjectOutputStream oos = null;

		try {
			oos = new ObjectOutputStream(new FileOutputStream(file));

			oos.writeObject(cacheMap);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Closeables.close(oos);
		}

		return true;
	}

	/**
	 * Sets the user-defined cache file location
	 */
	public static void setFileLocation(String dir) {
		_cacheDir = dir;
		setFileLocation();
	}

	/**
	 * Checks if the cache file already exists
	 */
	private static boolean fileExists(String filename) {
		File file = Files.file(filename);

		return file.exists();
	}

	/**
	 * Initializes the cache file name using the CACHE_FOLDER in the config folder
	 */
	private static void setCacheFileName() {
		synchronized (LOCK) {
			File configFolder = ApexConfig.apexConfig().getFolder();

			File cacheFolder = Files.file(configFolder, CACHE_FOLDER);
			File cacheFile = Files.file(cacheFolder, CACHE_FILE);

			_cacheFile = cacheFile.getAbsolutePath();
		}
	}

	/**
	 * Initializes the cache location based on the cache directory value or uses the default cache file location
	 */
	private static void setFileLocation() {
		synchronized (LOCK) {
			File cacheDir = null;

			// An empty setting, as the configuration page stores it, means the default location too.
			if (_cacheDir != null && !_cacheDir.isEmpty()) {
				cacheDir = Files.file(_cacheDir);
			} else {
				cacheDir = defaultCacheLocation();
			}

			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}

			CACHE_FILE_LOC = cacheDir.getAbsolutePath();
		}
	}
}
