/*
 * Keeps one JDBC connection pool in static state, registered as "apex" with the UCP pool manager,
 * and hands out connections from it. init(ServletContext) records the listener version and server
 * info and registers a config listener. Each config change destroys the current pool and, if the
 * new config exists, builds a fresh PoolDataSource from the "apex."-prefixed settings and
 * registers it with the manager. pds and IS_CONFIGURED are shared by all callers. getConnection,
 * destroyPool and updateJDBCSettings each run under LOCK, so taking a connection does not overlap
 * with dropping or reconfiguring the pool.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import oracle.dbtools.apex.admin.AdminConstants;
import oracle.dbtools.apex.admin.AdminManager;
import oracle.dbtools.apex.config.ApexConfig;
import oracle.dbtools.apex.config.Utils;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.UniversalConnectionPoolStatistics;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

public class Connections {

	/**
	 * Public monitor shared by getConnection, destroyPool and updateJDBCSettings; holding it
	 * blocks all three.
	 */
	public static Object LOCK = new Object();
	/**
	 * True only between a successful initPool and the next destroyPool; getConnection hands out
	 * nothing while it is false.
	 */
	private static boolean IS_CONFIGURED = false;
	/**
	 * Assigned at the start of initPool, so it can be non-null while IS_CONFIGURED is still false,
	 * for example after initDad throws.
	 */
	private static PoolDataSource pds = null;
	private static String VERSION, SERVER_INFO;
	/**
	 * Filled by setServerID from SERVER_INFO; holds the int default 0 until init(ServletContext)
	 * runs.
	 */
	private static int SERVER_ID; //1-WebLogic 2-Oracle GlassFish 3-Oracle Containers 4-Apache Tomcat 0-Others

	/*
	 * Listen so we can reset our pool when config updates
	 */
	private final static ApexConfig.ChangeListener ON_CONFIG_CHANGE = new ApexConfig.ChangeListener() {

		// The old pool is torn down before init registers a new one under the same name "apex". If
		// the new config does not exist, no pool is rebuilt and getConnection returns null until
		// the next change.
		@Override public void apexConfigChanged(ApexConfig newConfig) {
			destroyPool();
			init(newConfig);
		}
	};

	/**
	 * Does not build the pool itself; it registers the listener, so only later config changes
	 * rebuild the pool.
	 */
	public static void init(ServletContext context){
		ApexConfig.apexConfig().addChangeListener(ON_CONFIG_CHANGE);
		VERSION = context.getInitParameter("version");
		SERVER_INFO = context.getServerInfo();
		setServerID();
		System.out.println("APEX Listener version : " + VERSION);
		System.out.println("APEX Listener server info: " + SERVER_INFO);
	}

	public static String getListenerVersion() {
		return VERSION;
	}

	public static String getServerInfo() {
		return SERVER_INFO;
	}

	/**
	 * This is a prefix test on the upper-cased text. For example, "Apache Tomcat/7.0" becomes
	 * "APACHE TOMCAT/7.0" and maps to SERVER_TOMCAT.
	 */
	private static void setServerID() {
		if(SERVER_INFO != null && SERVER_INFO.length()!=0){
			// Locale.ENGLISH keeps the upper-casing independent of the JVM's default locale.
			String serverInfoName = SERVER_INFO.toUpperCase(Locale.ENGLISH);
			if(serverInfoName.startsWith("WEBLOGIC"))
				SERVER_ID = AdminConstants.SERVER_WEBLOGIC;
			else if(serverInfoName.startsWith("APACHE TOMCAT"))
				SERVER_ID = AdminConstants.SERVER_TOMCAT;
			else if(serverInfoName.startsWith("ORACLE CONTAINERS"))
				SERVER_ID = AdminConstants.SERVER_OC4J;
			else if(serverInfoName.startsWith("GLASSFISH"))
				SERVER_ID = AdminConstants.SERVER_GLASSFISH;
			else
				SERVER_ID = AdminConstants.SERVER_OTHER;
		}
		else{
			// A null or empty server info string also maps to SERVER_OTHER.
			SERVER_ID = AdminConstants.SERVER_OTHER;
		}
	}

	public static int getServerID() {
		return SERVER_ID;
	}

	/**
	 * IS_CONFIGURED stays false when the config is absent or pool creation throws. Those errors
	 * are only logged, so callers see them through isConfigured or a null from getConnection.
	 */
	private static void init(ApexConfig config) {
		if (config.exists()) {
			try {
				initPool(config);
				IS_CONFIGURED = true;
			} catch (SQLException e) {
				Logger.getLogger(Connections.class.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
			} catch (UniversalConnectionPoolException e) {
				Logger.getLogger(Connections.class.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
			}
		}
	}

	/**
	 * Returns null, not an exception, when no pool is configured. Auto-commit is turned off on
	 * each borrowed connection, so work is committed only explicitly, as by the commit in the
	 * block FlexibleParameters runs.
	 */
	public static Connection getConnection() throws IOException, SQLException {
		Connection conn = null;
		// The flag is read under the lock that destroyPool holds while it drops the pool.
		synchronized (LOCK) {
			if (IS_CONFIGURED) {
				conn = pds.getConnection();
				conn.setAutoCommit(false);
			}
		}
		return conn;
	}

	/**
	 * Example: with 3 borrowed and 2 idle connections the result is "Connections in the pool
	 * apex:\n\tActive: 3   Available: 2". A pool-manager exception becomes a "POOL BROKEN:" string
	 * instead of being thrown.
	 */
	public static String getCacheInfos() {
		try {
			UniversalConnectionPoolManager mgr = UniversalConnectionPoolManagerImpl
					.getUniversalConnectionPoolManager();
			UniversalConnectionPool pool = mgr.getConnectionPool("apex");
			UniversalConnectionPoolStatistics stats = pool.getStatistics();

			int usedCount = stats.getBorrowedConnectionsCount();
			int availableCount = stats.getAvailableConnectionsCount();
			String poolStatsInfo = "Connections in the pool apex:" + "\n" + "\t" + "Active: " + usedCount + "   "
					+ "Available: " + availableCount;
			return poolStatsInfo;
		} catch (UniversalConnectionPoolException e) {
			e.printStackTrace();
			return "POOL BROKEN:" + e.getLocalizedMessage();

		}
	}

	/**
	 * Shortcut function for apex. prefixed props
	 */
	private static String getProp(ApexConfig config, String name, String defaultValue) {
		// For example, name "jdbc.MaxLimit" reads key "apex.jdbc.MaxLimit", with defaultValue as
		// the fallback.
		String key = "apex." + name;
		return config.get(key, defaultValue);
	}

	/**
	 * pds is assigned before initDad runs, so a failure inside initDad leaves a partly set up data
	 * source in pds.
	 */
	private static void initPool(ApexConfig config) throws SQLException, UniversalConnectionPoolException {
		pds = PoolDataSourceFactory.getPoolDataSource();
		pds.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
		pds.setConnectionPoolName("apex");
		initDad(config);
	}

	public static String getUserName(){
		// Before a pool exists, the raw config value is read with the "apex." prefix written out
		// and no default.
		return (pds != null) ? pds.getUser() : ApexConfig.apexConfig().get("apex.db.username");

	}

	/**
	 * Pool limits are applied twice: as connection properties and through the PoolDataSource
	 * setters below. Both read the same keys with the same defaults, so they agree. A non-numeric
	 * setting makes Integer.parseInt throw NumberFormatException, which init does not catch.
	 */
	private static void initDad(ApexConfig config) throws SQLException, UniversalConnectionPoolException {

		Properties connProps = new Properties();

		connProps.setProperty("MinLimit", getProp(config, "jdbc.MinLimit", "2"));
		connProps.setProperty("MaxLimit", getProp(config, "jdbc.MaxLimit", "10"));
		connProps.setProperty("InitialLimit", getProp(config, "jdbc.InitialLimit", "3"));
		connProps.setProperty("InactivityTimeout", getProp(config, "jdbc.InactivityTimeout", "1800"));
		connProps.setProperty("AbandonedConnectionTimeout", getProp(config, "jdbc.AbandonedConnectionTimeout", "900"));
		connProps.setProperty("MaxStatementsLimit", getProp(config, "jdbc.MaxStatementsLimit", "10"));
		connProps.setProperty("ValidateConnection", "true");
		connProps.setProperty("PropertyCheckInterval", "60");

		// A leading "!" is dropped for use now, and the config entry is rewritten as "@" plus
		// Utils.goingOut of the rest, then stored. A leading "@" is dropped and the rest passed
		// through Utils.comingIn. A failed store is only logged, and the pool still gets the
		// password.
		String passwd = getProp(config, "db.password", "tiger");
		if (passwd.indexOf("!") == 0) {
			passwd = passwd.substring(1);
			config.put("apex.db.password",  "@" + Utils.goingOut(passwd));
			try{
				config.store(AdminConstants.PREFERRED_ORDER);
			} catch (IOException e) {
				Logger.getLogger(Connections.class.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);

			}
		} else if (passwd.indexOf("@") == 0) {
			passwd = passwd.substring(1);
			passwd = Utils.comingIn(passwd);
		}

		// The password goes to pds directly, not into connProps, so it is not part of this printed
		// listing.
		connProps.list(System.out);
		pds.setUser(getProp(config, "db.username", "scott"));
		pds.setPassword(passwd);

		String url = getURL(config);
		pds.setURL(url);
		pds.setConnectionProperties(connProps);

		// Defaults to 1000 when apex.jdbc.MaxConnectionReuseCount is unset.
		pds.setMaxConnectionReuseCount(Integer.parseInt(getProp(config, "jdbc.MaxConnectionReuseCount", "1000")));

		pds.setMinPoolSize(Integer.parseInt(getProp(config, "jdbc.MinLimit", "2")));
		pds.setMaxPoolSize(Integer.parseInt(getProp(config, "jdbc.MaxLimit", "10")));
		pds.setInitialPoolSize(Integer.parseInt(getProp(config, "jdbc.InitialLimit", "3")));

		pds.setInactiveConnectionTimeout(Integer.parseInt(getProp(config, "jdbc.InactivityTimeout", "1800")));
		pds.setAbandonedConnectionTimeout(Integer.parseInt(getProp(config, "jdbc.AbandonedConnectionTimeout", "900")));
		pds.setMaxStatements(Integer.parseInt(getProp(config, "jdbc.MaxStatementsLimit", "10")));

		// The pool is registered under the name set in initPool; getCacheInfos, destroyPool and
		// updateJDBCSettings all look it up as "apex".
		UniversalConnectionPoolManager mgr = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
		// add connection pool to the manager instance.
		// pool uses already configured pds instance.
		mgr.createConnectionPool((UniversalConnectionPoolAdapter) pds);
		System.out.println("MaxConnectionReuseCount="+pds.getMaxConnectionReuseCount());
	}

	/**
	 * Builds the JDBC URL from db.connectionType ("basic", "tns" or "customurl",
	 * case-insensitive); any other type yields null.
	 */
	private static String getURL(ApexConfig config) {
		String url = null;
		String connType = getProp(config, "db.connectionType", "basic");
		String driverType = getProp(config, "jdbc.DriverType", "thin");
		if (connType.equalsIgnoreCase("basic")) {
			//jdbc:oracle:thin:@//[HOST][:PORT]/SERVICE
			//jdbc:oracle:thin:@HOST:PORT:SID
			String hostName = getProp(config, "db.hostname", "localhost");
			String port = getProp(config, "db.port", "");
			String sid = getProp(config, "db.sid", "");
			String serviceName = getProp(config, "db.servicename", "");
			// A service name takes precedence over a SID. Example: host "db1", port "1521",
			// service "orcl" gives "jdbc:oracle:thin:@//db1:1521/orcl".
			if(serviceName != null && !serviceName.isEmpty()) {
				url = "jdbc:oracle:" + driverType + ":@//"+ hostName + ":" + port + "/" + serviceName;
			} else {
				// Example: host "db1", port "1521", sid "XE" gives
				// "jdbc:oracle:thin:@db1:1521:XE". An unset port or SID is inserted as an empty
				// string.
				url = "jdbc:oracle:" + driverType + ":@" + hostName + ":" + port + ":" + sid;
			}
		} else if (connType.equalsIgnoreCase("tns")) {
			String tnsAdminDir = getProp(config, "db.tnsDirectory", "");
			if (tnsAdminDir != null && !tnsAdminDir.isEmpty()) {
				// This sets a JVM-wide system property, so it affects every Oracle connection in
				// the process, not just this pool.
				System.setProperty("oracle.net.tns_admin", tnsAdminDir);
			}
			String tnsAliasName = getProp(config, "db.tnsAliasName", "");
			url = "jdbc:oracle:" + driverType + ":@" + tnsAliasName;
		} else if (connType.equalsIgnoreCase("customurl")) {
			// eg: jdbc:oracle:thin:username/password@host:port:service
			url = getProp(config, "db.customURL", "");
		}
		// Null when the connection type matched none of the three branches.
		return url;
	}


	/**
	 * run this each time we change db connection settings
	 */
	public static void destroyPool() {
		// Runs only when pds is set. The finally block resets the flags even if a manager call
		// fails, so a later init starts from a clean state. No connection is handed out meanwhile.
		synchronized (LOCK) {
			if (pds != null) {
				try {
					// Purge, stop and destroy run in that order; an exception in an earlier call
					// skips the later ones.
					UniversalConnectionPoolManager mgr = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();

					mgr.purgeConnectionPool("apex");
					mgr.stopConnectionPool("apex");
					mgr.destroyConnectionPool("apex");

				} catch (UniversalConnectionPoolException e) {
					e.printStackTrace();
				} finally {
					pds = null;
					IS_CONFIGURED = false;
					System.out.println("Connection Pool destroyed");
				}
			}
		}
	}

	public static boolean isPoolReady() {
		// Both checks are needed because pds can be set while IS_CONFIGURED is still false.
		return IS_CONFIGURED && (pds !=null);
	}
	/*
	 * Update pool properties dynamically(with out the need for re - start)
	 */
	public static boolean updateJDBCSettings(HashMap<String, String> jdbcMap) {
		// Each of the six recognized keys is applied to the live pool and then put into the
		// config; other keys are ignored, and the config is not stored here. A non-numeric value
		// throws NumberFormatException out of the method, leaving earlier keys applied. The result
		// is true whenever no pool exception occurred, even if the map held none of the keys.
		boolean updated = false;
		ApexConfig config = ApexConfig.apexConfig();
		try {
			UniversalConnectionPoolManager mgr = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
			// The pool lookup happens outside LOCK; only the changes below run under it.
			UniversalConnectionPool pool = mgr.getConnectionPool("apex");

			synchronized (LOCK) {

				if (jdbcMap.containsKey("jdbc.InitialLimit")) {
					pool.setInitialPoolSize(Integer.parseInt(jdbcMap.get("jdbc.InitialLimit")));
					config.put(AdminManager.getFullName("jdbc.InitialLimit"), jdbcMap.get("jdbc.InitialLimit"));
				}
				if (jdbcMap.containsKey("jdbc.MinLimit")) {
					pool.setMinPoolSize(Integer.parseInt(jdbcMap.get("jdbc.MinLimit")));
					config.put(AdminManager.getFullName("jdbc.MinLimit"), jdbcMap.get("jdbc.MinLimit"));
				}
				if (jdbcMap.containsKey("jdbc.MaxLimit")) {
					pool.setMaxPoolSize(Integer.parseInt(jdbcMap.get("jdbc.MaxLimit")));
					config.put(AdminManager.getFullName("jdbc.MaxLimit"), jdbcMap.get("jdbc.MaxLimit"));
				}
				if (jdbcMap.containsKey("jdbc.InactivityTimeout")) {
					pool.setInactiveConnectionTimeout(Integer.parseInt(jdbcMap.get("jdbc.InactivityTimeout")));
					config.put(AdminManager.getFullName("jdbc.InactivityTimeout"), jdbcMap.get("jdbc.InactivityTimeout"));
				}
				if (jdbcMap.containsKey("jdbc.AbandonedConnectionTimeout")) {
					pool.setAbandonedConnectionTimeout(Integer.parseInt(jdbcMap.get("jdbc.AbandonedConnectionTimeout")));
					config.put(AdminManager.getFullName("jdbc.AbandonedConnectionTimeout"), jdbcMap.get("jdbc.AbandonedConnectionTimeout"));
				}
				if (jdbcMap.containsKey("jdbc.MaxStatementsLimit")) {
					// The statement limit is changed through reconfigure with a Properties object
					// rather than a dedicated setter.
					Properties configProp = new Properties();
					configProp.setProperty("jdbc.MaxStatementsLimit", jdbcMap.get("jdbc.MaxStatementsLimit"));
					pool.reconfigure(configProp);
					config.put(AdminManager.getFullName("jdbc.MaxStatementsLimit"), jdbcMap.get("jdbc.MaxStatementsLimit"));
				}
				updated = true;
			}
		} catch (UniversalConnectionPoolException e) {
			e.printStackTrace();
			System.out.println("\n\n POOL BROKEN:" + e.getLocalizedMessage());
			AdminManager.adminErrorMessage("Connections.updateJDBCSettings(), POOL BROKEN:" + e.getLocalizedMessage());
		}


		return updated;

	}

	public static boolean isConfigured() {
	  return IS_CONFIGURED;
	}

	public static boolean isDebugger() {
	  // True only when apex.debug.debugger reads "true" in any letter case; unset or any other
	  // value gives false.
	  return Boolean.parseBoolean(ApexConfig.apexConfig().get("apex.debug.debugger", "false"));
	}

}
