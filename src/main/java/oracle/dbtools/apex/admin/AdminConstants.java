/*
 * Shared property keys, section lists, role and path names and display defaults for the listener
 * administration servlet and AdminManager. Property keys take the form section.name, and the
 * *_LIST arrays group them by page section. The static block fills the allowed static file types,
 * the display defaults, the comma-separated key set and the excluded keys. PREFERRED_ORDER is
 * built afterwards from those lists through AdminManager.getFullName, leaving out excluded keys,
 * so it relies on the static block having run first.
 */
package oracle.dbtools.apex.admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AdminConstants {

	// PropertyName keys
    public static final String APPLICATION_NAME = "apex";

    public static final String CACHE_CACHING = "cache.caching";
    public static final String CACHE_CLEARCACHE = "cache.clearCache";
    public static final String CACHE_DIRECTORY = "cache.directory";
    public static final String CACHE_EXPIRATION = "cache.expiration";
    public static final String CACHE_DURATION = "cache.duration";
    public static final String CACHE_MAXENTRIES = "cache.maxEntries";
    public static final String CACHE_MONITORINTERVAL = "cache.monitorInterval";
    public static final String CACHE_PROCEDURENAMELIST = "cache.procedureNameList";
    public static final String CACHE_TOTALENTRIES = "cache.totalEntries";
    public static final String CACHE_TYPE = "cache.type";

    public static final String DB_CONNECTION_TYPE = "db.connectionType";
    public static final String DB_CUSTOMURL = "db.customURL";
    public static final String DB_HOST = "db.hostname";
    public static final String DB_PASSWORD = "db.password";
    public static final String DB_PORT = "db.port";
    public static final String DB_SERVICENAME = "db.servicename";
    public static final String DB_SID = "db.sid";
    public static final String DB_TNSALIASNAME = "db.tnsAliasName";
    public static final String DB_TNSDIRECTORY = "db.tnsDirectory";
    public static final String DB_USERNAME = "db.username";

    public static final String DEBUG_DEBUGGER = "debug.debugger";
    public static final String DEBUG_PRINTDEBUGTOSCREEN = "debug.printDebugToScreen";

    public static final String ERROR_CLEARCACHE = "error.clearCache";
    public static final String ERROR_KEEPERRORMESSAGES = "error.keepErrorMessages";
    public static final String ERROR_MAXENTRIES = "error.maxEntries";
    public static final String ERROR_TOTALENTRIES = "error.totalEntries";

    public static final String JDBC_ABANDONEDCONNECTIONTIMEOUT = "jdbc.AbandonedConnectionTimeout";
    public static final String JDBC_DRIVERTYPE = "jdbc.DriverType";
    public static final String JDBC_MAXLIMIT = "jdbc.MaxLimit";
    public static final String JDBC_MINLIMIT = "jdbc.MinLimit";
    public static final String JDBC_INACTIVITYTIMEOUT = "jdbc.InactivityTimeout";
    public static final String JDBC_INITIALLIMIT = "jdbc.InitialLimit";
    public static final String JDBC_MAXSTATEMENTSLIMIT = "jdbc.MaxStatementsLimit";
    public static final String JDBC_MAXCONNECTIONREUSECOUNT = "jdbc.MaxConnectionReuseCount";

    public static final String LOG_LOGGING = "log.logging";
    public static final String LOG_MAXENTRIES = "log.maxEntries";
    public static final String LOG_CLEARCACHE = "log.clearCache";
    public static final String LOG_TOTALENTRIES = "log.totalEntries";

    public static final String MISC_COMPRESS = "misc.compress";
    public static final String MISC_DEFAULTPAGE = "misc.defaultPage";

    public static final String PROCEDURE_PREPROCESSING = "procedure.preProcess";
    public static final String PROCEDURE_POSTPROCESSING = "procedure.postProcess";

    public static final String SECURITY_CLEARCACHE = "security.clearCache";
    public static final String SECURITY_DISABLEDEFAULTEXCLUSIONLIST = "security.disableDefaultExclusionList";
    public static final String SECURITY_EXCLUSIONLIST = "security.exclusionList";
    public static final String SECURITY_INCLUSIONLIST = "security.inclusionList";
    public static final String SECURITY_MAXENTRIES = "security.maxEntries";
    public static final String SECURITY_VALIDATIONFUNCTION = "security.requestValidationFunction";
    public static final String SECURITY_TOTALENTRIES = "security.totalEntries";
    public static final String SECURITY_TRUSTED_PROXIES = "security.trustedProxies";

    public static final String INIT_DISABLEDBCONNINFO = "init.disableDBConnInfo";
    public static final String INIT_ISCONFIGVALUES = "init.isConfigValues";
    public static final String INIT_ISINITFIELDS = "init.isInitFields";
   	public static final String INIT_ISSTATUSPAGEONLY = "init.isStatusPageOnly";

   	public static final String STATUS_DATE = "status.dateMilliSeconds";
   	public static final String STATUS_STATISTICS = "status.statistics";
   	public static final String STATUS_ERRORS = "status.errors";
   	public static final String STATUS_LOGGING = "status.logging";
   	public static final String STATUS_VERSION = "status.version";

   	public static final String HIDDEN_PASSWORD = "*****";
   	
    // ---- property name lists per admin page section
    public static final String[] CACHEFILE_LIST = {CACHE_CACHING, CACHE_PROCEDURENAMELIST, CACHE_TYPE, 
    											   CACHE_MAXENTRIES, CACHE_EXPIRATION, CACHE_DURATION,
    											   CACHE_MONITORINTERVAL, CACHE_DIRECTORY, CACHE_CLEARCACHE};

    /**
     * Eighteen keys: ten db.* keys followed by eight jdbc.* keys, so every JDBC_LIST entry appears
     * here too, plus jdbc.MaxConnectionReuseCount, which JDBC_LIST does not hold.
     */
    public static final String[] CONNECTION_LIST = {DB_USERNAME, DB_PASSWORD, DB_CONNECTION_TYPE, DB_HOST, DB_PORT, DB_SID, DB_SERVICENAME, 
    												DB_TNSALIASNAME, DB_TNSDIRECTORY, DB_CUSTOMURL,
    												JDBC_DRIVERTYPE, JDBC_INITIALLIMIT, JDBC_MINLIMIT, JDBC_MAXLIMIT,
    												JDBC_MAXSTATEMENTSLIMIT, JDBC_INACTIVITYTIMEOUT,
    												JDBC_ABANDONEDCONNECTIONTIMEOUT, JDBC_MAXCONNECTIONREUSECOUNT};

    /**
     * Seven jdbc keys; jdbc.MaxConnectionReuseCount is the one jdbc key not listed.
     */
    public static final String[] JDBC_LIST = {JDBC_DRIVERTYPE, JDBC_INITIALLIMIT, JDBC_MINLIMIT, JDBC_MAXLIMIT,
											  JDBC_MAXSTATEMENTSLIMIT, JDBC_INACTIVITYTIMEOUT, 
											  JDBC_ABANDONEDCONNECTIONTIMEOUT};
    
    public static final String[] LOG_LIST = {LOG_LOGGING, LOG_MAXENTRIES, LOG_CLEARCACHE};

    /**
     * Mixes misc, debug and error keys; error.clearCache is dropped from this list's
     * PREFERRED_ORDER row by the exclusion set.
     */
    public static final String[] MISC_LIST = {MISC_DEFAULTPAGE, MISC_COMPRESS, 
    										  DEBUG_DEBUGGER, DEBUG_PRINTDEBUGTOSCREEN,
    										  ERROR_KEEPERRORMESSAGES, ERROR_MAXENTRIES, ERROR_CLEARCACHE};
    
    public static final String[] PREPOSTPROC_LIST = {PROCEDURE_PREPROCESSING, PROCEDURE_POSTPROCESSING};
    
    public static final String[] SECURITY_LIST = {SECURITY_INCLUSIONLIST, SECURITY_EXCLUSIONLIST, 
    											  SECURITY_DISABLEDEFAULTEXCLUSIONLIST, SECURITY_VALIDATIONFUNCTION, 
    											  SECURITY_MAXENTRIES, SECURITY_CLEARCACHE, SECURITY_TRUSTED_PROXIES};
    
    /**
     * These names are lowercase because doGet lowercases the request URI before testing whether it
     * contains them, so a path with /listenerAdmin matches listeneradmin.
     */
    public static final String LISTENER_ADMIN = "listeneradmin";
    public static final String LISTENER_CONFIG = "listenerconfigure";
    public static final String LISTENER_STATUS = "listenerstatus";

    /**
     * Role names are passed to isUserInRole, so they must match the roles declared to the
     * container; doPost compares Admin and Manager case-sensitively but AnonymousAdmin
     * case-insensitively.
     */
    public static final String ROLE_ADMINISTRATOR = "Admin";
    public static final String ROLE_MANAGER = "Manager";
    /**
     * Not tested with isUserInRole: Admin stores it in the session attribute roleType for callers
     * in neither container role.
     */
    public static final String ROLE_ANONYMOUSADMIN = "AnonymousAdmin";

    /**
     * Matched case-sensitively against the raw request URI; the resource path served starts at its
     * last occurrence.
     */
    public static final String STATICFILES_LOCATION = "/scripts";
    /**
     * Entries must be lowercase, since Admin lowercases the requested extension before looking it
     * up.
     */
    public static final HashSet<String> staticFileTypes = new HashSet<String>();

    // admin/status page tableView FIELD MAPPINGS
    public static final String CACHEFILE_MAP = "cache";
    /**
     * displayAdminHTML treats the text before the first dot of a template field as the field-map
     * key, for example conn in ${conn.db.hostname}.
     */
    public static final String CONN_MAP = "conn";
    public static final String INIT_MAP = "init";
    public static final String LOG_MAP = "log";
    public static final String MISC_MAP = "misc";
    public static final String PREPOSTPROC_MAP = "procedure";
    public static final String SECURITY_MAP = "security";
    public static final String STATUS_MAP = "status";

    /**
     * basic is also the display default for db.connectionType.
     */
    public static final String CONN_TYPE_BASIC = "basic";
    public static final String CONN_TYPE_TNS = "tns";
    public static final String CONN_TYPE_CUSTOMURL = "customurl";

    /**
     * thin is the display default for jdbc.DriverType.
     */
    public static final String DRIVERTYPE_THIN = "thin";
    public static final String DRIVERTYPE_OCI8 = "oci8";

    /**
     * lru is the display default for cache.type.
     */
    public static final String CACHETYPE_LRU = "lru";
    public static final String CACHETYPE_EXPIRE = "expire";

    // --------- default values, comma separated and excluded properties fields
    public static final HashMap<String, String> PROPERTY_DEFAULTVALUEMAP = new HashMap<String, String>(); 
    /**
     * Filled in the static block with five keys: the cache procedure name list, the pre- and
     * post-process procedures and the security inclusion and exclusion lists.
     */
    public static final HashSet<String> PROPERTY_COMMASEPARATED = new HashSet<String>(); 
    /**
     * Filled with the four clearCache keys; displayAdminHTML blanks their values and fullName
     * leaves them out of PREFERRED_ORDER.
     */
    public static final HashSet<String> EXCLUDEPROPERTIES = new HashSet<String>(); 

    /**
     * displayAdminHTML steps two characters past the start of JSPSTART, which matches its length;
     * changing either marker means changing that offset too.
     */
    public static final String JSPSTART = "${";
    public static final String JSPEND = "}";
    
    public static final int SERVER_OTHER = 0;
    public static final int SERVER_WEBLOGIC = 1;
    public static final int SERVER_GLASSFISH = 2;
    public static final int SERVER_OC4J = 3;
    public static final int SERVER_TOMCAT = 4;
    
    static {
    	// static file type extensions allowed to display when accessing pages
    	staticFileTypes.add("css");
    	staticFileTypes.add("js");
    	staticFileTypes.add("gif");
    	staticFileTypes.add("png");
    	staticFileTypes.add("ico");
    	
    	// set default values for certain fields when displaying
    	PROPERTY_DEFAULTVALUEMAP.put(DB_CONNECTION_TYPE, CONN_TYPE_BASIC);
    	// All defaults are strings, numbers included, for example cache.expiration "7" with
    	// cache.duration "days"; keys not put here, such as db.hostname, get no entry.
    	PROPERTY_DEFAULTVALUEMAP.put(CACHE_CACHING, "false");
    	PROPERTY_DEFAULTVALUEMAP.put(CACHE_CLEARCACHE, "false");
    	PROPERTY_DEFAULTVALUEMAP.put(CACHE_DURATION, "days");
    	PROPERTY_DEFAULTVALUEMAP.put(CACHE_EXPIRATION, "7");
    	PROPERTY_DEFAULTVALUEMAP.put(CACHE_MAXENTRIES, "500");
    	PROPERTY_DEFAULTVALUEMAP.put(CACHE_MONITORINTERVAL, "60");
    	PROPERTY_DEFAULTVALUEMAP.put(CACHE_TYPE, CACHETYPE_LRU);
    	PROPERTY_DEFAULTVALUEMAP.put(DEBUG_DEBUGGER, "false");
    	PROPERTY_DEFAULTVALUEMAP.put(DEBUG_PRINTDEBUGTOSCREEN, "false");
    	PROPERTY_DEFAULTVALUEMAP.put(ERROR_CLEARCACHE, "false");
    	PROPERTY_DEFAULTVALUEMAP.put(ERROR_KEEPERRORMESSAGES, "false");
    	PROPERTY_DEFAULTVALUEMAP.put(ERROR_MAXENTRIES, "50");
    	PROPERTY_DEFAULTVALUEMAP.put(JDBC_ABANDONEDCONNECTIONTIMEOUT, "900");
    	PROPERTY_DEFAULTVALUEMAP.put(JDBC_DRIVERTYPE, DRIVERTYPE_THIN);
    	PROPERTY_DEFAULTVALUEMAP.put(JDBC_INACTIVITYTIMEOUT, "1800");
    	PROPERTY_DEFAULTVALUEMAP.put(JDBC_INITIALLIMIT, "3");
    	PROPERTY_DEFAULTVALUEMAP.put(JDBC_MAXCONNECTIONREUSECOUNT, "1000");
    	PROPERTY_DEFAULTVALUEMAP.put(JDBC_MAXLIMIT, "10");
    	PROPERTY_DEFAULTVALUEMAP.put(JDBC_MAXSTATEMENTSLIMIT, "10");
    	PROPERTY_DEFAULTVALUEMAP.put(JDBC_MINLIMIT, "1");
    	PROPERTY_DEFAULTVALUEMAP.put(LOG_CLEARCACHE, "false");
    	PROPERTY_DEFAULTVALUEMAP.put(LOG_LOGGING, "false");
    	PROPERTY_DEFAULTVALUEMAP.put(LOG_MAXENTRIES, "50");
    	// The default page is the application name, apex.
    	PROPERTY_DEFAULTVALUEMAP.put(MISC_DEFAULTPAGE, AdminConstants.APPLICATION_NAME);
    	PROPERTY_DEFAULTVALUEMAP.put(SECURITY_CLEARCACHE, "false");
    	PROPERTY_DEFAULTVALUEMAP.put(SECURITY_DISABLEDEFAULTEXCLUSIONLIST, "false");
    	PROPERTY_DEFAULTVALUEMAP.put(SECURITY_MAXENTRIES, "2000");
    	
    	// Filled in the same static block, so the set is complete before any other class can read
    	// it.
    	PROPERTY_COMMASEPARATED.add(AdminConstants.CACHE_PROCEDURENAMELIST);
    	PROPERTY_COMMASEPARATED.add(AdminConstants.PROCEDURE_PREPROCESSING);
    	PROPERTY_COMMASEPARATED.add(AdminConstants.PROCEDURE_POSTPROCESSING);
    	PROPERTY_COMMASEPARATED.add(AdminConstants.SECURITY_EXCLUSIONLIST);
    	PROPERTY_COMMASEPARATED.add(AdminConstants.SECURITY_INCLUSIONLIST);

    	// exclude clearCache fields as we will be displaying the checked values as false all the time
    	EXCLUDEPROPERTIES.add(AdminConstants.CACHE_CLEARCACHE);
    	// These four keys are also the ones fullName skips, so a clearCache value is never
    	// pre-filled and never appears in PREFERRED_ORDER.
    	EXCLUDEPROPERTIES.add(AdminConstants.ERROR_CLEARCACHE);
    	EXCLUDEPROPERTIES.add(AdminConstants.LOG_CLEARCACHE);
    	EXCLUDEPROPERTIES.add(AdminConstants.SECURITY_CLEARCACHE);
    };

    /**
     * Maps each key through AdminManager.getFullName in list order and drops keys in
     * EXCLUDEPROPERTIES, so CACHEFILE_LIST's nine keys give eight names. The ArrayList is sized
     * for the full input, and an empty input gives an empty array.
     */
    private static String[] fullName(String[] names){
    	ArrayList<String> fullNames=new ArrayList<String>(names.length);
    	for(int i=0;i<names.length;i++){
    		String name=names[i];
    		if(!EXCLUDEPROPERTIES.contains(name)){
    			fullNames.add(AdminManager.getFullName(name));
    		}
    	}
    	return fullNames.toArray(new String[fullNames.size()]);
    }
    /**
     * Seven rows, one per section list in the order connection, jdbc, security, cache, procedure,
     * misc and log, with lengths 18, 7, 6, 8, 2, 6 and 2 after exclusions. It is declared after
     * the static block because static initializers run in source order, and fullName needs
     * EXCLUDEPROPERTIES already filled.
     */
    public static final String[][] PREFERRED_ORDER={	fullName(CONNECTION_LIST),
    													fullName(JDBC_LIST),
											    		fullName(SECURITY_LIST),
											    		fullName(CACHEFILE_LIST),
											    		fullName(PREPOSTPROC_LIST),
											    		fullName(MISC_LIST),
											    		fullName(LOG_LIST)
											    	};

}
