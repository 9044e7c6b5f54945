/*
 * Handles the administration page of an APEX listener: it checks submitted form values, writes
 * them into the shared ApexConfig, and builds the values that page shows. On submit,
 * processAdministration validates the form and then takes one of two paths. When no connection is
 * configured yet, it opens a JDBC connection from the form and builds and stores a whole new
 * config. Otherwise it compares each section with the stored config and passes only changed values
 * to Connections, Security, CacheManager or Statistics before storing. Errors go into one static
 * message list shared by every instance. getFieldMaps builds per-section maps for display,
 * depending on the role.
 */
package oracle.dbtools.apex.admin;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.Connections;
import oracle.dbtools.apex.Procedure;
import oracle.dbtools.apex.cache.CacheFile;
import oracle.dbtools.apex.cache.CacheManager;
import oracle.dbtools.apex.config.ApexConfig;
import oracle.dbtools.apex.config.Utils;
import oracle.dbtools.apex.security.Security;
import oracle.dbtools.apex.statistics.ErrorMessage;
import oracle.dbtools.apex.statistics.Statistics;
import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.Text;
import oracle.jdbc.driver.OracleDriver;

/**
 *  AdminManager.java
 *  
 *  This class encapsulates the functionality for retrieving and updating the JDBC, Security, Cache,
 *  Pre-Post Procedure and Miscellaneous configuration settings.  
 *  
 */

public class AdminManager	
{
	/**
	 * Chooses what getFieldMaps builds: "Admin" and "AnonymousAdmin" get every section, "Manager"
	 * gets the status section only, and any other value gets an empty map.
	 */
	private String _roleType;
	/**
	 * Reported as-is in the status section.
	 */
	private String _version;
	/**
	 * Set only while getFieldMaps runs, and copied into the "init" map by
	 * populateIndicatorFieldValues; true when a config file exists and Connections reports it is
	 * configured.
	 */
	private boolean _disableDBConnInfo = false;
	/**
	 * Becomes true once the field values are taken from an existing config file rather than from
	 * defaults.
	 */
	private boolean _isConfigValues = false;
	/**
	 * Set by getFieldMaps: true for the "Manager" role, false for the admin roles.
	 */
	private boolean _isStatusPageOnly = false;
	/**
	 * Rebuilt from scratch on each getFieldMaps call; keyed by section name ("conn", "security",
	 * "cache", "procedure", "misc", "log", "status", "init").
	 */
	private HashMap<String, HashMap<String, String>> _fieldMaps = null;

	/**
	 * Opened by validConnection on the first-time path only; validateInfo closes it in its finally
	 * block once the checks are done.
	 */
	private Connection _conn;
	/**
	 * Static, so all AdminManager instances and the static adminErrorMessage append to and read
	 * the same list; the constructor and processAdministration both clear it.
	 */
	public static ArrayList<String> _messages = new ArrayList<String>();
	/**
	 * Holds the stored password, with its "!" or "@" prefix, when the form sent the mask instead
	 * of a real password; createConfig writes it back from here.
	 */
	public String _configPassword = null;

	/**
	 * Clearing the shared list here means messages from an earlier instance are dropped when a new
	 * one is created.
	 */
	public AdminManager(String version, String roleType)
	{
		_version = version;
		_roleType = roleType;
		_messages.clear();
	}


	/**
	 * Returns false without changing the config when validation adds messages; the caller reads
	 * them through getAdminErrorMessage.
	 */
	protected boolean processAdministration(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		_messages.clear();

		boolean status = false;
		// An existing configuration is validated against a pooled connection and updated section
		// by section; otherwise the form's connection details are tried first and a whole new
		// config is built.
		if (Connections.isConfigured())
		{
			if (! validateInfo(req, false))
			{
				return false;
			}
			status = updateConfigInfo(req, resp);
		}
		else
		{
			if (! validateInfo(req, true))
			{
				return false;	
			}
			status = createConfigInfo(req);	
		}

		return status;
	}

	/**
	 * createConfig fills the in-memory config, and only then is it written to disk in the
	 * preferred key order; an IOException becomes a message and a false result.
	 */
	private boolean createConfigInfo(HttpServletRequest req)
			throws ServletException
	{
		try {
			if (! createConfig(req))
				return false;

			ApexConfig.apexConfig().store(AdminConstants.PREFERRED_ORDER);
		} catch (IOException e)
		{
			adminErrorMessage(e.getLocalizedMessage());
			return false;
		}

		return true;
	}

	private boolean updateConfigInfo(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException {
		// Each section is compared with the stored config and applied independently; a failure in
		// one adds a message but does not stop the rest. When a section failed, or the stored
		// config cannot be put into effect, the config as it was is restored.
		HashMap<String, String> before = new HashMap<String, String>();
		// Snapshot taken before any section is applied, so restoreConfigInfo can bring back both
		// the old values and the old set of keys.
		for (String key : ApexConfig.apexConfig())
			before.put(key, ApexConfig.apexConfig().get(key));
		// storing marks that store was attempted. If store throws after storing became true, the
		// file may hold the refused values, so the restore writes the file again; otherwise only
		// listeners are told.
		boolean storing = false;
		boolean stored = false;
		try {
			updateJDBCInfo(req);
			updateSecurityInfo(req);
			updateCacheInfo(req);
			updatePrePostProcedureInfo(req);
			updateMiscellaneousInfo(req);

			// Any message added by the section updates above blocks the store, so a partly applied
			// change is never written to disk.
			if (! isErrorsFound()) {
				storing = true;
				ApexConfig.apexConfig().store(AdminConstants.PREFERRED_ORDER);
				stored = true;
			}
		} catch (IOException e) {
			Logger.getLogger(Connections.class.getClass().getName()).log(Level.WARNING, e
					.getStackTrace()[0].toString(), e);
			adminErrorMessage(e.getLocalizedMessage());
		} finally {
			if (! stored)
				restoreConfigInfo(before, storing);
		}

		return stored;
	}

	/**
	 * Puts the config as it was back in memory, stores it again if the refused one was stored,
	 * and lets its listeners put it into effect again.
	 */
	private void restoreConfigInfo(HashMap<String, String> before, boolean store) {
		// Keys absent from the snapshot, for example one that put added during the refused update,
		// are dropped before the old values are written back.
		ApexConfig.apexConfig().keySet().retainAll(before.keySet());
		ApexConfig.apexConfig().put(before);
		try {
			if (store)
				ApexConfig.apexConfig().store(AdminConstants.PREFERRED_ORDER);
			else
				ApexConfig.apexConfig().changed();
		} catch (Exception e) {
			// Failures are only logged, because this runs from a finally block and must not hide
			// the result of the update.
			Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * In the first-time path, a connection must first be opened from the form; in the update path,
	 * one is borrowed from Connections. The finally block closes whichever connection was used,
	 * including _conn.
	 */
	private boolean validateInfo(HttpServletRequest req, boolean isCreateConfig)
	{
		Connection conn = null;
		try {
			if (isCreateConfig)
			{
				if (! validConnection(req))
					return false;
				conn = _conn;
			}
			else
				conn = Connections.getConnection();

			// The three checks do not stop at the first failure, so the user sees every problem
			// with the form at once.
			boolean isValid = true;
			if (! validSecurity(conn, req))
				isValid = false;

			if (! validCachingInfo(req))
				isValid = false;

			if (! validPrePostProcedures(conn, req))
				isValid = false;

			return isValid;
		} catch (SQLException e)
		{
			adminErrorMessage(e.getLocalizedMessage());
			Logger.getLogger(getClass().getName()).log(Level.WARNING, e
					.getStackTrace()[0].toString(), e);
			return false;
		}
		catch (Exception e)
		{
			adminErrorMessage(e.getLocalizedMessage());
			Logger.getLogger(getClass().getName()).log(Level.WARNING, e
					.getStackTrace()[0].toString(), e);
			return false;
		}
		finally {
			Closeables.close(conn) ;
		}		
	}   

	/**
	 * An empty or missing validation function passes. Otherwise the name before the first "(" is
	 * trimmed and looked up as a database procedure through the given connection.
	 */
	private boolean validSecurity(Connection conn, HttpServletRequest req)
	{
		String validationFunction = req.getParameter(getFullName("security.requestValidationFunction"));

		if (isEmpty(validationFunction))
			return true;

		Procedure proc = null;
		try {
			String tmpName = validationFunction;

			// For "pkg.check(x)", the name looked up is "pkg.check". A "(" at position 0 is not
			// cut, because indexOf must be greater than zero.
			if (validationFunction.indexOf("(") > 0)
				tmpName = validationFunction.substring(0, validationFunction.indexOf("("));

			tmpName = tmpName.trim();
			proc = new Procedure(conn, tmpName);
			if (proc != null &&	proc.isValid())
				return true;
			else
			{
				adminErrorMessage("Database Validation Function:\n" + "The syntax of the database " +
						"function call \n" + validationFunction +
						"\n is incorrect or the function is invalid.");
				return false;
			}    		
		}    	
		catch (Exception e)
		{
			// Any exception from the lookup is reported with the same message as an invalid
			// function.
			adminErrorMessage("Database Validation Function:\n" + "The syntax of the database " +
					"function call \n" + validationFunction +
					"\n is incorrect or the function is invalid.");
			return false;    		
		}	
	}   

	/**
	 * Checks each name in the pre- and post-procedure lists against the database. Each invalid
	 * name adds its own message, and the result is false if any one failed.
	 */
	private boolean validPrePostProcedures(Connection conn, HttpServletRequest req)
	{
		String preProcedures = req.getParameter(getFullName("procedure.preProcess"));
		String postProcedures = req.getParameter(getFullName("procedure.postProcess"));

		Procedure proc = null;
		int errCount = 0;

		if (! isEmpty(preProcedures))
		{
			// Line separators are removed first, so a list typed across several lines of a text
			// area splits only on commas.
			preProcedures = filterList(preProcedures);

			String [] preProcList = Text.commaDelimited(preProcedures);

			String procName;

			for (String p : preProcList)
			{
				procName = p;

				try {
					proc = new Procedure(conn, procName);
					if (proc == null || !proc.isValid())
					{
						adminErrorMessage("Pre-procedure " + procName + " is invalid.");
						errCount++;
					}
				}                 
				catch (Exception e)
				{
					adminErrorMessage("Pre-procedure " + procName + " is invalid.");
					errCount++;
				}	
			}	
		} 

		if (! isEmpty(postProcedures))
		{ 
			postProcedures = filterList(postProcedures);

			String [] postProcList = Text.commaDelimited(postProcedures);

			String procName;

			for (String p : postProcList)
			{
				procName = p;

				try {
					proc = new Procedure(conn, procName);
					if (proc == null || !proc.isValid())
					{
						adminErrorMessage("Post-procedure " + procName + " is invalid.");
						errCount++;
					}
				}                 
				catch (Exception e)
				{
					adminErrorMessage("Post-procedure " + procName + " is invalid.");
					errCount++;
				}	
			}	
		}

		if (errCount > 0)
			return false;	

		return true;
	}

	/**
	 * Only checked when caching is switched on; the test against "false" is case-sensitive. An
	 * empty directory passes. An existing path must be a writable directory, and a missing one is
	 * created together with its parents.
	 */
	private boolean validCachingInfo(HttpServletRequest req)
	{
		String caching = req.getParameter(getFullName("cache.caching"));

		if (isEmpty(caching) || caching.equals("false"))
			return true;

		String cacheDir = req.getParameter(getFullName("cache.directory"));

		if (! isEmpty(cacheDir))
		{
			File dir = new File(cacheDir);

			if (dir.exists())
			{
				if (! dir.isDirectory())
				{
					adminErrorMessage("Cache File Location " + cacheDir + " is not a valid directory.");
					return false;
				}

				if (! dir.canWrite())
				{
					adminErrorMessage("Write permission not granted for directory " + cacheDir);
					return false;
				}
			}
			else
			{
				boolean created = dir.mkdirs();   // create all non-existent parent directories of dir
				if (! created)
				{
					adminErrorMessage("Cache File Location " + cacheDir + " is not valid.  " +
							"Cannot create directory.");
					return false;
				}

				dir.setWritable(true);
			}
		}	

		return true;
	}

	/**
	 * Builds a JDBC URL from the form and opens _conn with it. SQL and driver exceptions propagate
	 * to validateInfo, which turns them into messages.
	 */
	private boolean validConnection(HttpServletRequest req)
			throws SQLException, Exception {
		_configPassword = null;
		if (isMissingConnectionInfo(req))
			return false;

		String connType = req.getParameter(getFullName("db.connectionType"));
		String driverType = req.getParameter(getFullName("jdbc.DriverType"));
		// A missing driver type falls back to "thin".
		if (driverType == null || driverType.isEmpty())
			driverType = "thin";
		String url = null;
		String username = req.getParameter(getFullName("db.username"));
		String password = req.getParameter(getFullName("db.password"));
		ApexConfig config = ApexConfig.apexConfig();
		// The page shows "*****" instead of a stored password, so receiving the mask means the
		// password already in the config should be used.
		if (config.exists() && ! isEmpty(password) && password.equalsIgnoreCase("*****"))
		{
			String storedPassword = config.get(getFullName("db.password"));
			if (storedPassword != null)
			{
				if (! isEmpty(storedPassword))
				{
					// A "!" prefix marks a stored value used as-is after the prefix. An "@" prefix
					// marks one that goes through Utils.comingIn first. Either way the full stored
					// string is kept for createConfig.
					if (storedPassword.indexOf("!") == 0)
					{
						_configPassword = storedPassword;
						password = storedPassword.substring(1);
					}
					else if (storedPassword.indexOf("@") == 0)
					{
						_configPassword = storedPassword;
						storedPassword = storedPassword.substring(1);

						password = Utils.comingIn(storedPassword);
					}

				}
				else
					password = "";
			}
			else
				password = "";

			// A masked password with nothing usable stored is refused here, before any connection
			// attempt.
			if (isEmpty(password))
			{
				adminErrorMessage("Password is missing in the APEX config file.");
				return false;
			}
		}


		if (connType.equalsIgnoreCase("basic"))
		{
			String hostName = req.getParameter(getFullName("db.hostname"));
			String port = req.getParameter(getFullName("db.port"));
			String sid = req.getParameter(getFullName("db.sid"));
			String serviceName = req.getParameter(getFullName("db.servicename"));

			// A service name wins over a SID. For host db1, port 1521 and service orcl, the URL is
			// "jdbc:oracle:thin:@//db1:1521/orcl"; with SID ORCL instead, it is
			// "jdbc:oracle:thin:@db1:1521:ORCL".
			if (! isEmpty(serviceName))
				url = "jdbc:oracle:" + driverType + ":@//" + hostName + ":" + port + "/" + serviceName;
			else
				url = "jdbc:oracle:" + driverType + ":@" + hostName +	":" + port + ":" + sid;
		}

		else if (connType.equalsIgnoreCase("tns"))
		{
			String tnsAliasName = req.getParameter(getFullName("db.tnsAliasName"));
			String tnsDirectory = req.getParameter(getFullName("db.tnsDirectory"));

			if (isEmpty(tnsDirectory))
			{
				adminErrorMessage("Must specify the TNS File location for tnsnames.ora file in the Miscellaneous tab.");
				return false;
			}

			// This is a JVM-wide system property, so it changes where every Oracle connection in
			// the process looks up tnsnames.ora.
			System.setProperty("oracle.net.tns_admin", tnsDirectory);

			url = "jdbc:oracle:" + driverType + ":@" + tnsAliasName;
		}

		else if (connType.equalsIgnoreCase("customurl"))
			url = req.getParameter(getFullName("db.customURL"));


		DriverManager.registerDriver( new OracleDriver() );
		_conn = DriverManager.getConnection(url, username, password);

		_conn.getMetaData();

		return true;
	}

	/**
	 * Returns true when any required field is missing, and adds one message per missing field.
	 * Basic needs a host, a port, and either a SID or a service name; tns needs an alias and a
	 * directory; customurl needs a URL.
	 */
	private boolean isMissingConnectionInfo(HttpServletRequest req)
	{
		int errCount = 0;
		if (isEmpty(req.getParameter(getFullName("db.username"))))
		{
			errCount++;
			adminErrorMessage("Username is required.");
		}   

		if (isEmpty(req.getParameter(getFullName("db.password"))))
		{
			errCount++;
			adminErrorMessage("Password is required.");
		}

		String connType = req.getParameter(getFullName("db.connectionType"));
		if (isEmpty(connType))
		{
			errCount++;
			adminErrorMessage("Database Connection Type is required.");
		}
		else if (connType.equalsIgnoreCase("basic"))
		{
			if (isEmpty(req.getParameter(getFullName("db.hostname"))))
			{
				errCount++;
				adminErrorMessage("Hostname is required.");
			}

			if (isEmpty(req.getParameter(getFullName("db.port"))))
			{
				errCount++;
				adminErrorMessage("Port is required.");
			}

			if (isEmpty(req.getParameter(getFullName("db.sid"))) &&
					isEmpty(req.getParameter(getFullName("db.servicename"))))
			{
				errCount++;
				adminErrorMessage("SID or Service Name is required.");
			}
		}
		else if (connType.equalsIgnoreCase("tns"))
		{  
			if (isEmpty(req.getParameter(getFullName("db.tnsAliasName"))))
			{
				errCount++;
				adminErrorMessage("TNS name is required.");
			}

			if (isEmpty(req.getParameter(getFullName("db.tnsDirectory"))))
			{
				errCount++;
				adminErrorMessage("TNS directory location for tnsnames.ora is required.");
			}
		}
		else if (connType.equalsIgnoreCase("customurl"))
		{
			if (isEmpty(req.getParameter(getFullName("db.customURL"))))
			{
				errCount++;
				adminErrorMessage("Custom JDBC URL is required.");
			}
		}

		if (errCount > 0)
			return true;

		return false;
	}

	/**
	 * Null, empty, whitespace-only and the literal text "null" in any letter case all count as
	 * empty, so "NULL" submitted from the form gets the default.
	 */
	private boolean isEmpty(String value)
	{
		if (value == null ||
				value.length() == 0 ||
				value.trim().length() == 0 ||
				value.equalsIgnoreCase("null"))
			return true;

		return false;
	}

	/**
	 * Writes every section from the form in list order, puts in the password, then removes the
	 * one-shot clear-cache keys. The stored password always starts with "@". A kept "!secret" is
	 * stripped to "secret" and then encoded, a kept "@..." is written unchanged, and a fresh form
	 * password is encoded.
	 */
	private boolean createConfig(HttpServletRequest req)
			throws IOException
	{
		addConfigProperties(req, AdminConstants.CONNECTION_LIST);

		String password = null;
		boolean encode = true;
		if (_configPassword != null && ! isEmpty(_configPassword))
		{
			password = _configPassword;
			if (password.indexOf("!") == 0)
				password = password.substring(1);
			else if (password.indexOf("@") == 0)
				encode = false;
		}
		else
			password = req.getParameter(getFullName("db.password"));

		if (encode)
			password  = "@" + Utils.goingOut(password);

		ApexConfig.apexConfig().put(getFullName("db.password"), password);

		addConfigProperties(req, AdminConstants.SECURITY_LIST);
		addConfigProperties(req, AdminConstants.CACHEFILE_LIST);

		// Read back from the config just filled in, so it is either the form value or its default.
		boolean isCaching = Boolean.parseBoolean(ApexConfig.apexConfig().get(getFullName("cache.caching"), "false"));
		if (isCaching)
		{
			if(isEmpty(ApexConfig.apexConfig().get(getFullName("cache.procedureNameList"), null)))
				ApexConfig.apexConfig().put(getFullName("cache.clearCache"), "false");
		}	

		addConfigProperties(req, AdminConstants.PREPOSTPROC_LIST);
		addConfigProperties(req, AdminConstants.MISC_LIST);
		addConfigProperties(req, AdminConstants.LOG_LIST);

		// The clear-cache entries are actions, not settings, so they are not kept in a newly
		// created config.
		excludeSpecificConfigProperites();

		return true;
	}

	/**
	 * Every key in the list is written, so the config gets a value for each field. Empty input
	 * takes the default from PROPERTY_DEFAULTVALUEMAP, or "" if there is none. Other input is
	 * trimmed, and keys listed as comma-separated have line separators removed.
	 */
	private void addConfigProperties(HttpServletRequest req, String [] configList)
	{
		String value = null;
		for (String key: configList)
		{
			value = req.getParameter(getFullName(key));
			if (isEmpty(value))
			{
				if (AdminConstants.PROPERTY_DEFAULTVALUEMAP.containsKey(key))
					value = AdminConstants.PROPERTY_DEFAULTVALUEMAP.get(key);
				else
					value = "";
			}
			else
            {
                value = value.trim();
                if (AdminConstants.PROPERTY_COMMASEPARATED.contains(key))                
					value = filterList(value);	             
            }
			ApexConfig.apexConfig().put(getFullName(key), value);
		}  
	}

	private void excludeSpecificConfigProperites()
	{
		ApexConfig.apexConfig().remove(getFullName("cache.clearCache"));
		ApexConfig.apexConfig().remove(getFullName("error.clearCache"));
		ApexConfig.apexConfig().remove(getFullName("log.clearCache"));
		ApexConfig.apexConfig().remove(getFullName("security.clearCache"));
	}

	/**
	 * Removes only the platform line separator. Where that is "\n", "p1,\np2" becomes "p1,p2",
	 * while a "\r\n" pair would keep its "\r".
	 */
	private String filterList(String pList)
	{
		String tmpStr = pList;
		String nl = System.getProperty("line.separator");
		tmpStr = pList.replace(nl, "");  

		return tmpStr;
	}

	/**
	 * The JDBC values that changed are offered to Connections first, and the config is updated
	 * only if it accepts them. Otherwise one message is added, which later blocks the store.
	 */
	private void updateJDBCInfo(HttpServletRequest req)
	{
		HashMap<String, String> jdbcMap = getUpdatedValues(req, AdminConstants.JDBC_LIST);
		boolean updated = false;
		if (jdbcMap.size() > 0)
		{
			updated = Connections.updateJDBCSettings(jdbcMap);

			if (updated)
				updateConfigProperties(jdbcMap);
			else
				adminErrorMessage("updateJDBCInfo(), Error occurred updating JDBC Settings.");
		}	

	}

	private void updateSecurityInfo(HttpServletRequest req)
	{
		HashMap<String, String> securityMap = getUpdatedValues(req, AdminConstants.SECURITY_LIST);
		// Removing an unticked clear-cache entry first means it alone does not count as a change.
		checkClearCache(securityMap, "security.clearCache");

		boolean updated = false;
		if (securityMap.size() > 0)
		{
			updated = Security.updateSecuritySettings(securityMap);

			if (updated)
				updateConfigProperties(securityMap);
			else
				adminErrorMessage("updateSecurityInfo(), Error occurred updating Security Settings.");
		}
	}

	private void updateCacheInfo(HttpServletRequest req)
	{
		HashMap<String, String> cacheMap = getUpdatedValues(req, AdminConstants.CACHEFILE_LIST);
		checkClearCache(cacheMap, "cache.clearCache");
		boolean updated = false;
		if (cacheMap.size() > 0)
		{
			// The caching flag is always put in the map (or written to config if it changed) so
			// CacheManager sees the current state even when only other cache fields changed; a
			// form without the field has it as its default in cacheMap.
			String cachingValueStr = cacheMap.containsKey("cache.caching") ? cacheMap.get("cache.caching")
					: ApexConfig.apexConfig().get(getFullName("cache.caching"));

			// Put here directly because updateConfigProperties only overwrites keys that already
			// exist in the config.
			if (cacheMap.containsKey("cache.caching"))
				ApexConfig.apexConfig().put(getFullName("cache.caching"), cachingValueStr);

			else
				cacheMap.put("cache.caching", cachingValueStr);

			// With caching on, a change to any one of the five cache-engine fields sends all of
			// them, plus the directory, filled in from the config, so CacheManager gets a complete
			// set.
			if (cachingValueStr.equals("true"))
			{
				if (cacheMap.containsKey("cache.procedureNameList") ||
						cacheMap.containsKey("cache.maxEntries") ||
						cacheMap.containsKey("cache.duration") ||
						cacheMap.containsKey("cache.expiration") ||
						cacheMap.containsKey("cache.type"))
				{
					if (! cacheMap.containsKey("cache.procedureNameList"))
						cacheMap.put("cache.procedureNameList", ApexConfig.apexConfig().get(getFullName("cache.procedureNameList")));

					if (! cacheMap.containsKey("cache.type"))
						cacheMap.put("cache.type", ApexConfig.apexConfig().get(getFullName("cache.type")));

					if (! cacheMap.containsKey("cache.duration"))
						cacheMap.put("cache.duration", ApexConfig.apexConfig().get(getFullName("cache.duration")));

					if (! cacheMap.containsKey("cache.expiration"))
						cacheMap.put("cache.expiration", ApexConfig.apexConfig().get(getFullName("cache.expiration")));

					if (! cacheMap.containsKey("cache.maxEntries"))
						cacheMap.put("cache.maxEntries", ApexConfig.apexConfig().get(getFullName("cache.maxEntries")));

					if (! cacheMap.containsKey("cache.directory"))
						cacheMap.put("cache.directory", ApexConfig.apexConfig().get(getFullName("cache.directory")));

				}
			}

			updated = CacheManager.getInstance().updateCacheSettings(cacheMap);
			if (updated)
				updateConfigProperties(cacheMap);
			else
				adminErrorMessage("updateCacheInfo(), Error occurred updating Cache Settings.");
		}
	}

	/**
	 * No runtime component is told about these lists. They are written with put, so keys not yet
	 * in the config are added too.
	 */
	private void updatePrePostProcedureInfo(HttpServletRequest req)
	{
		HashMap<String, String> procedureMap = getUpdatedValues(req, AdminConstants.PREPOSTPROC_LIST);

		if (procedureMap.size() > 0)
		{
			Set<String> keys = procedureMap.keySet();
			for (String key: keys)
			{
				ApexConfig.apexConfig().put(getFullName(key), procedureMap.get(key));
			}
			updateConfigProperties(procedureMap);
		}
	}

	private void updateMiscellaneousInfo(HttpServletRequest req)
	{
		HashMap<String, String> miscMap = getUpdatedValues(req, AdminConstants.MISC_LIST);

		checkClearCache(miscMap, "error.clearCache");

		if (miscMap.size() > 0)
		{
			// Only fields that changed are written; unchanged ones keep their stored values.
			if (miscMap.containsKey("misc.defaultPage"))
				ApexConfig.apexConfig().put(getFullName("misc.defaultPage"), miscMap.get("misc.defaultPage"));

			if (miscMap.containsKey("debug.debugger"))
				ApexConfig.apexConfig().put(getFullName("debug.debugger"), miscMap.get("debug.debugger"));

			if (miscMap.containsKey("debug.printDebugToScreen"))
				ApexConfig.apexConfig().put(getFullName("debug.printDebugToScreen"), miscMap.get("debug.printDebugToScreen"));

			if (miscMap.containsKey("error.keepErrorMessages"))
			{
				ApexConfig.apexConfig().put(getFullName("error.keepErrorMessages"),
						miscMap.get("error.keepErrorMessages"));

				// Turning error keeping off also empties the errors already collected.
				boolean keepErrors = Boolean.parseBoolean(miscMap.get("error.keepErrorMessages"));
				if (! keepErrors)
					Statistics.getInstance().clearErrorMessages();			
			}

			if (miscMap.containsKey("error.clearCache"))
				Statistics.getInstance().clearErrorMessages();

			if (miscMap.containsKey("error.maxEntries"))
			{
				// The value must be a decimal integer. Otherwise Integer.parseInt throws a
				// NumberFormatException, which leaves this method, and the finally block in
				// updateConfigInfo restores the previous config.
				Statistics.getInstance().setErrorMaxEntries(Integer.parseInt(miscMap.get("error.maxEntries")));
			}

			updateConfigProperties(miscMap);
		}

		// The logging fields are diffed and applied the same way as the error fields above.
		HashMap<String, String> logMap = getUpdatedValues(req, AdminConstants.LOG_LIST);

		checkClearCache(logMap, "log.clearCache");

		if (logMap.size() > 0)
		{
			if (logMap.containsKey("log.logging"))
			{
				ApexConfig.apexConfig().put(getFullName("log.logging"),
						logMap.get("log.logging"));

				// Turning logging off also empties the log entries already collected.
				boolean logging = Boolean.parseBoolean(logMap.get("log.logging"));
				if (! logging)
					Statistics.getInstance().clearLogging();		
			}

			if (logMap.containsKey("log.clearCache"))
				Statistics.getInstance().clearLogging();

			if (logMap.containsKey("log.maxEntries"))
				Statistics.getInstance().setLogMaxEntries(Integer.parseInt(logMap.get("log.maxEntries")));

			updateConfigProperties(logMap);
		}
	}

	/**
	 * Only keys already present in the config with a non-null value are overwritten. New keys are
	 * ignored here, which is why some callers also use put directly.
	 */
	private void updateConfigProperties(HashMap<String, String> configMap)
	{
		Set<String> keys = configMap.keySet();
		String configValue = null;
		String property = null;
		for (String key: keys)
		{
			property = AdminManager.getFullName(key);
			if (ApexConfig.apexConfig().get(property) != null)
			{
				configValue = configMap.get(key);
				ApexConfig.apexConfig().put(property, configValue);
			}	
		}
	}

	/**
	 * Returns only the list keys whose submitted value differs from the stored one, after trimming
	 * and defaults. A stored "10" with a submitted " 10 " is not a change. A key with no stored
	 * value and empty input is included as "", or as its default if it has one.
	 */
	private HashMap<String, String> getUpdatedValues(HttpServletRequest req, String [] configList)
	{
		HashMap<String, String> configMap = new HashMap<String, String>();

		for (String key: configList)
		{
			String oldValue = ApexConfig.apexConfig().get(getFullName(key));
			String newValue = req.getParameter(getFullName(key));

			if (newValue == null)
			{
				if (isDisabledProperty(key, newValue, oldValue))
					// a maxEntries value that was not submitted keeps its stored value
					continue;

				else
					newValue = "";
			}
			else
				newValue = newValue.trim();

			// Applying the default before comparing means that clearing a field resets it to its
			// default instead of storing an empty value.
			if (newValue.isEmpty() && 
					AdminConstants.PROPERTY_DEFAULTVALUEMAP.containsKey(key))        		     		
				newValue = AdminConstants.PROPERTY_DEFAULTVALUEMAP.get(key);

			if (! newValue.equals(oldValue))
				configMap.put(key, newValue);
		}

		return configMap;
	}

	/**
	 * True only for a ".maxEntries" key that was not submitted but has a stored value, so that
	 * value is left alone.
	 */
	private boolean isDisabledProperty(String propertyName, String newValue, String oldValue)
	{
		if (propertyName.endsWith(".maxEntries") && newValue == null && oldValue != null)
			return true;

		return false;
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case, so any other clear-cache
	 * value is dropped from the map.
	 */
	private void checkClearCache(HashMap<String, String> configMap, String property)
	{
		if (configMap.containsKey(property))
		{
			boolean isClearCache = Boolean.parseBoolean(configMap.get(property));
			if (! isClearCache)
				configMap.remove(property);
		}			
	}

	/**
	 * For roles other than the three handled, the map stays empty, without even an "init" section.
	 */
	protected HashMap<String, HashMap<String, String>> getFieldMaps()
	{
		_fieldMaps = new HashMap<String, HashMap<String, String>>();

		if ("Admin".equals(_roleType) || "AnonymousAdmin".equals(_roleType))
		{
			_isStatusPageOnly = false;
			populateAdminFieldValues();
		}
		else if ("Manager".equals(_roleType))
		{
			_isStatusPageOnly = true;
			populateStatusFieldValues();
		}
		else
			return _fieldMaps;

		populateIndicatorFieldValues();

		return _fieldMaps;
	}

	/**
	 * Tells the page how to treat the other sections; the keys are the last name segment, for
	 * example "isStatusPageOnly".
	 */
	private void populateIndicatorFieldValues()
	{
		HashMap<String, String> initMaps = new HashMap<String, String>();
		initMaps.put(getAttributeName("init.isInitFields"), "true");
		initMaps.put(getAttributeName("init.isStatusPageOnly"), String.valueOf(_isStatusPageOnly));
		initMaps.put(getAttributeName("init.isConfigValues"), String.valueOf(_isConfigValues));
		initMaps.put(getAttributeName("init.disableDBConnInfo"), String.valueOf(_disableDBConnInfo));

		_fieldMaps.put("init", initMaps);
	}

	private void populateAdminFieldValues()
	{
		// if the properties file has values, they will take precedence over default values
		if (ApexConfig.apexConfig().exists())
		{
			_disableDBConnInfo = Connections.isConfigured();
			_isConfigValues = true;

			assignConfigFieldValues();
		}
		else
			assignDefaultFieldValues();

		populateStatusFieldValues();
	}

	/**
	 * The current time is sent in milliseconds. The error and log reports are null when there is
	 * nothing to show.
	 */
	private void populateStatusFieldValues()
	{
		HashMap<String, String> statusMap = new HashMap<String, String>();

		long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
		statusMap.put(getAttributeName("status.dateMilliSeconds"), String.valueOf(currentTimeInMillis));

		statusMap.put(getAttributeName("status.statistics"), getStatistics());

		statusMap.put(getAttributeName("status.errors"), getErrorReport());
		statusMap.put(getAttributeName("status.logging"), getLogging());

		statusMap.put(getAttributeName("status.version"), _version);

		_fieldMaps.put("status", statusMap);
	}

	/**
	 * Builds one map per section from the stored config, or from defaults. Counts of cached and
	 * collected entries are added so the page can show them.
	 */
	private void assignConfigFieldValues()
	{
		HashMap<String, String> configMap = null;

		configMap = getConfigPropertyValues(AdminConstants.CONNECTION_LIST);

		String connType = configMap.get(getAttributeName("db.connectionType"));
		if (isEmpty(connType))
			configMap.put(getAttributeName("db.connectionType"), 
					AdminConstants.PROPERTY_DEFAULTVALUEMAP.get("db.connectionType"));

		String password = configMap.get(getAttributeName("db.password"));

		// The real password is never sent to the page; validConnection treats the "*****" mask as
		// "use the stored password".
		if (! isEmpty(password))
			configMap.put(getAttributeName("db.password"), "*****");    			
		else
			configMap.put(getAttributeName("db.password"), "");

		String tnsDir = configMap.get(getAttributeName("db.tnsDirectory"));
		if (tnsDir != null)
		{
			// Each backslash is doubled, so "C:\tns" becomes "C:\\tns".
			tnsDir = tnsDir.replace("\\", "\\\\");
			configMap.put(getAttributeName("db.tnsDirectory"), tnsDir);
		}
		_fieldMaps.put("conn", configMap);

		configMap = getConfigPropertyValues(AdminConstants.SECURITY_LIST);

		// retrieve total number of security cache entries
		int totalEntries = Security.getCacheSize();
		configMap.put(getAttributeName("security.totalEntries"), String.valueOf(totalEntries));

		_fieldMaps.put("security", configMap);

		configMap = getConfigPropertyValues(AdminConstants.CACHEFILE_LIST);

		String cacheDir = configMap.get(getAttributeName("cache.directory"));
		if (cacheDir != null)
		{
			cacheDir = cacheDir.replace("\\", "\\\\");
			configMap.put(getAttributeName("cache.directory"), cacheDir);
		}
		// retrieve total number of cache entries
		totalEntries = CacheManager.getInstance().getCacheSize();
		configMap.put(getAttributeName("cache.totalEntries"), String.valueOf(totalEntries));

		_fieldMaps.put("cache", configMap);	

		configMap = getConfigPropertyValues(AdminConstants.PREPOSTPROC_LIST);

		_fieldMaps.put("procedure", configMap);

		configMap = getConfigPropertyValues(AdminConstants.MISC_LIST);

		// retrieve total number of error entries
		totalEntries = Statistics.getInstance().getErrors().size();
		configMap.put(getAttributeName("error.totalEntries"), String.valueOf(totalEntries));

		_fieldMaps.put("misc", configMap);

		configMap = getConfigPropertyValues(AdminConstants.LOG_LIST);

		// retrieve total number of logging entries
		totalEntries = Statistics.getInstance().getMonitorInfo().size();
		configMap.put(getAttributeName("log.totalEntries"), String.valueOf(totalEntries));

		_fieldMaps.put("log", configMap);	
	}

	/**
	 * The same map object is stored under both "cache" and "conn", so both sections show the
	 * default cache directory and the TNS directory.
	 */
	private void assignDefaultFieldValues()
	{
		HashMap<String, String> defaultValuesMap = new HashMap<String, String>();

		// set cache directory to the default directory
		String cacheDir = CacheFile.defaultCacheLocation().getAbsolutePath();
		cacheDir = cacheDir.replace("\\", "\\\\");
		defaultValuesMap.put(getAttributeName("cache.directory"), cacheDir);

		_fieldMaps.put("cache", defaultValuesMap);

		// set TNS location to standard Oracle location, if exists
		String tnsAdminDir = getTNSAdminDir();
		// getTNSAdminDir returns "" when no tnsnames.ora is found, so the field is then left
		// blank.
		tnsAdminDir = tnsAdminDir.replace("\\", "\\\\");
		defaultValuesMap.put(getAttributeName("db.tnsDirectory"), tnsAdminDir);

		_fieldMaps.put("conn", defaultValuesMap);

		HashMap<String, String> statusMap = new HashMap<String, String>();
		statusMap.put(getAttributeName("status.statistics"), getStatistics());
		statusMap.put(getAttributeName("status.errors"), "");
		statusMap.put(getAttributeName("status.logging"), "");

		_fieldMaps.put("status", statusMap);    	
	}

	/**
	 * Keys are reduced to their last segment. A missing, empty or "null" value, even after the
	 * default, becomes "".
	 */
	private HashMap<String, String> getConfigPropertyValues(String [] configList)
	{
		HashMap<String, String> map = new HashMap<String, String>();

		for (String key : configList)
		{
			String value = ApexConfig.apexConfig().get(getFullName(key), 
					AdminConstants.PROPERTY_DEFAULTVALUEMAP.get(key));
            if (isEmpty(value))
                value = "";
			map.put(getAttributeName(key), value);
		}

		return map;
	}

	/**
	 * Returns the text form of the collected statistics.
	 */
	private String getStatistics()
	{
		String stats = null;
		try {
			stats = Statistics.getInstance().toString();
		} catch (Exception e) {
			// statistics may be unavailable; the failure is logged and null is returned
			Logger.getLogger(getClass().getName()).log(Level.WARNING, e
					.getStackTrace()[0].toString(), e);
		}

		return stats;
	}    

	/**
	 * Returns null when there are no errors. Otherwise a header such as "3 error messages" is
	 * followed by the entries from the last list element to the first. Each entry shows its date,
	 * the elapsed time and the escaped text. Entries with a null date or message are skipped but
	 * still counted in the header.
	 */
	private String getErrorReport()
	{
		ArrayList<ErrorMessage> errorList = Statistics.getInstance().getErrors();

		if (errorList == null || errorList.size() == 0)
			return null;

		StringBuilder lines = new StringBuilder();

		int size = errorList.size();	    			 
		lines.append(size).append(" error message");
		if (size > 1)
			lines.append("s").append("<br />\n");
		else
			lines.append("<br />\n");

		ErrorMessage err = null;

		for (int i = size-1; i >= 0; i--)
		{
			err = errorList.get(i);

			if (err != null && err.getDate() != null && err.getMessage() != null)
			{	
				long since = System.currentTimeMillis() - err.getDate().getTime();
				lines.append("--- " + SimpleDateFormat.getInstance().format(err.getDate()) + " ( " + 
						Utils.formatTime(since) + " Ago ) ---");
				lines.append("<br /> " + escapeHtml(err.getMessage()) + "<br />\n");
			}
		}

		return lines.toString();
	}    

	/**
	 * Same layout as the error report: a count header such as "1 log", then the escaped entries
	 * from last to first, with null entries skipped.
	 */
	private String getLogging()
	{
		ArrayList<String> loggingList = Statistics.getInstance().getMonitorInfo();

		if (loggingList == null || loggingList.size() == 0)
			return null;

		StringBuilder lines = new StringBuilder();

		int size = loggingList.size();	    			 
		lines.append(size).append(" log");
		if (size > 1)
			lines.append("s").append("<br />\n");
		else
			lines.append("<br />\n");

		String log = null;

		for (int i = size-1; i >= 0; i--)
		{
			log = loggingList.get(i);
			if (log != null)
				lines.append(escapeHtml(log) + "<br />");
		}

		return lines.toString();
	}

	/**
	 * Maps a short key to its config key, for example "cache.caching" to "apex.cache.caching".
	 */
	public static String getFullName(final String key) {
		return "apex." + key;
	}

	/**
	 * Keeps the text after the last dot, so "db.password" becomes "password"; a name without a dot
	 * is returned whole.
	 */
	private String getAttributeName(String propertyName)
	{
		return propertyName.substring(propertyName.lastIndexOf(".") +1);
	}

	private boolean fileExists(String fileName)
	{
		File f = new File(fileName);

		if (f.exists())
			return true;

		return false;
	}   

	/**
	 * Static, so both the validation helpers and other classes can add to the one shared list; a
	 * null list is recreated first.
	 */
	public static void adminErrorMessage(String info)
	{
		if (_messages == null)
			_messages = new ArrayList<String>();

		_messages.add(info);
	}

	/**
	 * Returns null when there are no messages. Otherwise a timestamp and two line separators come
	 * first, then each message HTML-escaped and followed by "<br />".
	 */
	public String getAdminErrorMessage()
	{
		if (isErrorsFound())
		{
			StringBuilder sb = new StringBuilder();

			sb.append(Calendar.getInstance().getTime()).append(System.getProperty("line" +
					".separator")).
			append(System.getProperty("line.separator"));

			for (String errMsg :_messages)
			{	
				sb.append(escapeHtml(errMsg)).append("<br />");
			}
			return sb.toString();
		}

		return null;
	}

	/**
	 * Replaces the five characters that matter in HTML text and attributes; "a<b & 'c'" becomes
	 * "a&lt;b &amp; &#39;c&#39;". Null gives null.
	 */
	public static String escapeHtml(String text)
	{
		if (text == null)
			return null;

		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public boolean isErrorsFound()
	{
		if (_messages != null && _messages.size() > 0)
			return true;

		return false;
	}

	/**
	 * Empties the shared list used by every instance.
	 */
	public void clearMessages()
	{
		if (isErrorsFound())
			_messages.clear();
	}

	// get the location of the tnsnames.ora file on the local client, if it is available through
	// the TNS_ADMIN or ORACLE_HOME environment variables on the client machine

	public String getTNSAdminDir()
	{
		// TNS_ADMIN is tried first, and is used only if it actually contains a tnsnames.ora file.
		String tnsAdminDir = System.getenv("TNS_ADMIN");

		if (! isEmpty(tnsAdminDir))
		{
			String tnsPath = tnsAdminDir + File.separator + "tnsnames.ora";
			if (fileExists(tnsPath))
				return tnsAdminDir;
		}

		String ORACLE_HOME = System.getenv("ORACLE_HOME");

		if (! isEmpty(ORACLE_HOME))
		{
			// The ORACLE_HOME fallback looks in its NETWORK/ADMIN subdirectory and likewise
			// requires tnsnames.ora to exist there.
			tnsAdminDir = ORACLE_HOME + File.separator + "NETWORK" + File.separator + "ADMIN";

			String tnsPath = tnsAdminDir + File.separator + "tnsnames.ora";
			if (fileExists(tnsPath))
				return tnsAdminDir;
		}    	  	

		return "";
	}

}
