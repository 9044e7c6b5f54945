/*
 * Decides whether the procedure named in a request may run, and keeps the rules for that decision
 * in static state that every request shares. The rules are set by init, which a config-change
 * listener re-runs, and by updateSecuritySettings. Both hold LOCK while they rebuild the regex
 * inclusion and exclusion lists, the PL/SQL validation function text and the LRU cache of its
 * results. Each request builds its own instance and calls isValidRequest. That method runs the
 * checks in a fixed order and records an HTTP or database error code, which getErrorCode then
 * returns.
 */
package oracle.dbtools.apex.security;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.admin.AdminConstants;
import oracle.dbtools.apex.admin.AdminManager;
import oracle.dbtools.apex.cache.LRUCache;
import oracle.dbtools.apex.config.ApexConfig;
import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.Text;
import oracle.jdbc.OracleCallableStatement;

/**
 *  Security Class
 * <p>
 *  ""Request Validation"" Validates the requested procedure with a PL/SQL function
 * provided by the DBA. The result of the function call is cached for future
 * requests. The function is called with the procedure name as a string parameter
 * and returns "" TRUE"" or ""FALSE"". 
 * <br><br>
 * See "Inclusion" and "Exclusion"
 * <li>The "Inclusion" and "Exclusion" lists support procedure names separated by commas.</li>
 * <li>Asterisk matches an arbitrary number of characters. An arbitrary number includes 0.</li>
 * <li>Question mark matches a single character.</li>
 * <p>
 *  "Inclusion" can contain "*", "?" or actual procedure names.
 * 
 */
public class Security {
    private final static int DEFAULT_MAXENTRIES = 2000;
    /**
     * Held by both writers, init and updateSecuritySettings, so that a rebuild of the lists,
     * function and cache is never mixed with another.
     */
    private static Object LOCK = new Object();
    /**
     * Capacity for the next cache to be built; 0 passed to init and any value of 0 or less passed
     * to updateSecuritySettings fall back to 2000.
     */
    private static int MAX_ENTRIES = DEFAULT_MAXENTRIES;
    /**
     * Maps procedure name to its exclude result; stays null unless a validation function is
     * configured, and a new function gets a fresh map.
     */
    private static Map<String, Boolean> LRU_NameExcludeMap = null;
    private static String _requestValidationFunction = null;
    private static String _userInclusionList = null;
    private static String _userExclusionList = null;
    private static boolean _disableDefaultExclusionList = false;
    /**
     * Wildcard patterns that pass through convertToRegEx like user entries; they are added first
     * unless disabled.
     */
    private final static String[] defaultExclusionList = {"sys.*", "dbms_*", "utl_*", "owa_*", "owa.*", "htp.*", "htf.*", "wpg_docload.*"};
    /**
     * Positional form: %s takes the configured function name, the first ? binds the procedure
     * name, and the second ? receives 'TRUE' or 'FALSE'. Example: "my_pkg.check" gives "if
     * (my_pkg.check(?)) then".
     */
    private final static String VALIDATION_FUNCTION = "declare \n  " + 
    "is_Valid varchar2(5);\n" + 
    "begin \n  " + 
    "if (%s(?)) then\n  " + 
    "is_Valid := 'TRUE';\n  " + 
    "else is_Valid := 'FALSE';\n  " + 
    "end if;\n  " + 
    "? := is_Valid;\n" + 
    "end;";

    /**
     * Named-bind form, chosen when the configured text contains ":"; %s takes the whole boolean
     * expression, e.g. "my_pkg.check(:PROCNAME, :URL)", and the result comes back through :RET.
     */
    private final static String VALIDATION_FUNCTION_WITH_BINDS = "declare \n  " + 
    "is_Valid varchar2(5);\n" + 
    "begin \n  " + 
    "if (%s) then\n  " + 
    "is_Valid := 'TRUE';\n  " + 
    "else is_Valid := 'FALSE';\n  " + 
    "end if;\n  " + 
    ":RET := is_Valid;\n" + 
    "end;";

    /**
     * Only the names that appear after a ":" in the expression are bound. URL and PROCNAME are
     * computed, and the rest are read from request parameters by their lower-cased names.
     */
    private final static String[] VALIDATION_BINDS = {"URL", "PROCNAME", "P_FLOW_ID", "P_FLOW_STEP_ID", "P_INSTANCE", "P_PAGE_SUBMISSION_ID", "P_REQUEST"};

    // match special chars
    private final static Pattern _patternSpecialChars =
        Pattern.compile("(%20|%09|%0C|%0D|%0A|%5C|'|\\(|\\)|\\t|\\n|\\s|\\r|\\f)");
    /**
     * Both lists hold regex strings; a null list and an empty list both mean that list does no
     * filtering.
     */
    private static ArrayList<String> _exclusionList = null;
    private static ArrayList<String> _inclusionList = null;
    private String _procedureName = null;
    /**
     * Stays 0 unless a check fails: 404 if the OWA procedure check fails, the SQL error code or
     * 201 if the validation call throws, otherwise 403.
     */
    private int _errCode = 0;
    private ModApexContext _ctx = null;
    
    /**
     * Reloads every security setting from the new config, replacing the lists and dropping the
     * cache.
     */
    private static final ApexConfig.ChangeListener ON_CONFIG_CHANGE = new ApexConfig.ChangeListener() {
		@Override
		public void apexConfigChanged(ApexConfig newConfig) {
			Security.init(newConfig);
		}
	};
	
	/**
	 * Only registers the listener; settings are applied through init(ApexConfig) when the listener
	 * is called.
	 */
	public static void init() {
		ApexConfig.apexConfig().addChangeListener(ON_CONFIG_CHANGE);
	}
	
	
    /**
     * The procedure name is read once here, and all check methods test this copy.
     */
    public Security(ModApexContext ctx){
        _ctx = ctx;
        _procedureName = ctx.getProcedureName();
    }
    
    /**
     * Config keys are stored under the full name from AdminManager, and the short key supplies the
     * default from the defaults map.
     */
    private static String get(ApexConfig config, String key) {
    	return config.get(AdminManager.getFullName(key), AdminConstants.PROPERTY_DEFAULTVALUEMAP.get(key));
    }
    
    /*
     *  Sets Security parms
     *  @param config the changed configuration
     */
	private static void init(ApexConfig config) {
		String validationFunction = get(config, "security.requestValidationFunction");
		String userInclusionList = get(config, "security.inclusionList");
		String userExclusionList = get(config, "security.exclusionList");
		boolean disableDefaultExclusionList = Boolean.parseBoolean(get(config, "security.disableDefaultExclusionList"));
		// Integer.parseInt throws NumberFormatException if the configured value is not a number.
		int maxEntries = Integer.parseInt(get(config, "security.maxEntries"));
		init(validationFunction, userInclusionList, userExclusionList, disableDefaultExclusionList, maxEntries);
	}
    /**
     *  Sets Security parms
     * <p>
	 * 
     * @param validationFunction
     * @param userInclusionList
     * @param userExclusionList
     * @param disableDefaultExclusionList
     * @param maxEntries
     */
    private static void init (String validationFunction,
            String userInclusionList, 
            String userExclusionList, 
            boolean disableDefaultExclusionList, 
            int maxEntries ) {
        // Everything is reset first, so settings absent from this call do not survive from the
        // previous configuration.
        synchronized (LOCK) {
            _inclusionList = null;
            _exclusionList = null;
            LRU_NameExcludeMap = null;
            _requestValidationFunction = validationFunction; 
            _userInclusionList = userInclusionList; 
            _userExclusionList = userExclusionList;
            _disableDefaultExclusionList = disableDefaultExclusionList;
            if (maxEntries == 0) {
                MAX_ENTRIES = DEFAULT_MAXENTRIES;
            } else {
                MAX_ENTRIES = maxEntries;
            }
            // The defaults go in before user exclusions, but order does not change the outcome
            // since any single match excludes.
            if (!disableDefaultExclusionList) {
                addToExclusionList(defaultExclusionList);
            }
            if (userInclusionList != null && !userInclusionList.isEmpty()) {
                String[] inclusionList = Text.commaDelimited(userInclusionList);
                addToInclusionList(inclusionList);
            }
            if (userExclusionList != null && !userExclusionList.isEmpty()) {
                String[] exclusionList = Text.commaDelimited(userExclusionList);
                addToExclusionList(exclusionList );
            }
            // The cache exists only with a function; checkRequestValidationFunction relies on this
            // because it calls containsKey on the map without a null check.
            if (_requestValidationFunction != null && !_requestValidationFunction.isEmpty()) {
                LRU_NameExcludeMap = Collections.synchronizedMap(new LRUCache<String, Boolean>(MAX_ENTRIES));
            }
        }
    }
    
    /**
     * Return true if requested procedure is valid for this request
     * @return true if procedure name is not excluded
     * @throws IOException 
     */
    public boolean isValidRequest() throws IOException{

    	if (_ctx.isDebug()) {
    		_ctx.debug("\n isValidRequest(), procedure name: <" + _procedureName +">\n");
    	}
    	// Runs before the name checks, and a failure here gives 404 rather than 403.
    	if (!_ctx.getOWA().validateProcedure()) {

    		_errCode = HttpServletResponse.SC_NOT_FOUND;
    		return false;
    	}

    	if (_procedureName == null || _procedureName.isEmpty()) {
    		// if no procedure name allow to be drawn, framework will handle
    		return true;
    	}

    	// The checks short-circuit, so the database function is called only for names without
    	// special characters, and a cached or fresh function result is never overridden by the
    	// lists. Inclusion comes before exclusion, so a name matched by both, e.g.
    	// "dbms_output.put" against an inclusion "dbms_*" and the default exclusion, is still
    	// refused.
    	if (checkSpecialChars() || checkRequestValidationFunction() ||
    			checkInclusionList() || checkExclusionList() ) {

    		// A code already set by a failed function call is kept instead of being replaced by
    		// 403.
    		if (_errCode == 0) {
    			_errCode = HttpServletResponse.SC_FORBIDDEN;
    		} 
    		return false;
    	}
    	return true;
    }

    /**
     * Returns true if the name has a quote, a parenthesis, any whitespace, a backslash or the
     * percent-encoded form of one of these; "a.b c" and "a%20b" both return true.
     */
    private boolean checkSpecialChars(){
        Matcher m = _patternSpecialChars.matcher(_procedureName);
        if (m.find()) {
            return true;
        }
        return false;
    }
    /**
     * A non-empty inclusion list works as an allow list: the name is refused unless it matches at
     * least one entry.
     */
    private boolean checkInclusionList(){
        if (_inclusionList == null || _inclusionList.isEmpty()) {
            return false;
        }
        boolean exclude = true;

        for (String s: _inclusionList) {
            if (_procedureName.matches(s)) {
                if (_ctx.isDebug()) {
                    _ctx.debug("\n ** checkInclusionList(), FOUND item match for " + s + " for name: " + _procedureName + "\n");
                }
                exclude = false;
                break;
            }
        }
        return exclude;
    }

    /**
     * Refuses the name on its first match; later entries are not tried.
     */
    private boolean checkExclusionList(){
        if (_exclusionList == null || _exclusionList.isEmpty()) {
            return false;
        }
        boolean exclude = false;

        for (String s: _exclusionList) {
            if (_procedureName.matches(s)) {
                if (_ctx.isDebug()) {
                    _ctx.debug("\n ** checkExclusionList(), FOUND item match for " + s +" for name: " + _procedureName + "\n");
                }
                exclude = true;
                break;
            }
        }
        return exclude;
    }

    /**
     * Converts one list entry to a regex for String.matches, which must match the whole name. "."
     * and "$" are escaped so they match literally, "*" becomes ".*" and "?" becomes ".". Example:
     * "dbms_*" gives "(?i)dbms\_.*", which matches "dbms_output.put_line" and "DBMS_OUTPUT.PUT_LINE"
     * (names are matched in any case, as PL/SQL resolves them) but not "xdbms_a". Escaping is done
     * before the wildcards are added, so the "." from "*" is not escaped again.
     */
    public static String convertToRegEx(String s) {
        String regEx = s.trim();
        if (regEx == null || regEx.length() <= 0) { 
            return regEx;
        }
        regEx = regEx.replace(".","\\.");
        regEx = regEx.replace("$","\\$");
        // Underscore is escaped as well; a backslash before a non-letter in Java regex matches
        // that character literally.
        regEx = regEx.replace("_","\\_");
        regEx = regEx.replace("*",".*"); // wildcard
        regEx = regEx.replace("?","."); // single character wildcard
        return "(?i)" + regEx;
    }

    
    /**
     * The list is created on first use, and entries that are blank after trimming are skipped.
     */
    private static void addToExclusionList(String[] exclusionList) {
        if (_exclusionList == null) {
            _exclusionList = new ArrayList<String>();
        }
        String regExStr = null;
   
        for (String s: exclusionList) {
            regExStr = convertToRegEx(s);
            if (regExStr != null && !regExStr.isEmpty()) {
                _exclusionList.add(regExStr);
            }
        }
    }
    private static void addToInclusionList(String[] inclusionList) {
        if (_inclusionList == null) {
            _inclusionList = new ArrayList<String>();
        }
        String regExStr = null;

        for (String s: inclusionList) {
            regExStr = convertToRegEx(s);
            if (regExStr != null && !regExStr.isEmpty()) {
                _inclusionList.add(regExStr);
            }
        }
    }
    /**
     * Returns true to exclude. The default of true means a database error leaves the name refused,
     * and that result is not cached.
     */
    private boolean checkRequestValidationFunction() throws IOException {
        if (_requestValidationFunction == null || _requestValidationFunction.isEmpty()) {
            return false;
        }
        boolean exclude = true;
        // Cached results of earlier calls to the PL/SQL validation function
        if (LRU_NameExcludeMap.containsKey(_procedureName)) {
            exclude = LRU_NameExcludeMap.get(_procedureName).booleanValue();
            if (_ctx.isDebug()) {
                _ctx.debug("\n Checking procedure <" + _procedureName + ">  exclude=" + exclude + "\n");
            }
            return exclude;
        }

        OracleCallableStatement stmt = null;
        // A ":" anywhere in the configured text selects the named-bind form below.
        if (_requestValidationFunction.indexOf(":") == -1) {
            String sql = String.format(VALIDATION_FUNCTION, _requestValidationFunction);
            try {
                stmt = (OracleCallableStatement)_ctx.getConnection().prepareCall(sql);
                stmt.setString(1, _procedureName);
                stmt.registerOutParameter(2, Types.VARCHAR);
                stmt.execute();
                // Get out value from stmt, return "TRUE" or "FALSE"
                boolean isValidProcedure = Boolean.parseBoolean(stmt.getString(2));
                // Boolean.parseBoolean accepts "TRUE" in any case; any other output, including
                // null, becomes false and so excludes the name.
                exclude = !isValidProcedure;
                // Caches the result so that later requests for the same name skip the database
                // call.
                addName(_procedureName, exclude);
                if (_ctx.isDebug()) {
                    _ctx.debug("\n ** checkRequestValidationFunction(), <" + _procedureName + "> exclude=" + exclude+ "\n");
                }
            } catch (SQLException e) {
            	// The SQL error code becomes the response code; a PLS-00201 message (identifier
            	// not declared) is mapped to 201.
            	_errCode = e.getErrorCode();
            	if (e.getMessage().indexOf("PLS-00201") > 0) {
            		_errCode = 201;
            	}
                StringBuilder _errorMessage = new StringBuilder();
                _errorMessage.append("\nRequest Validation Function Failed:\n" + e.getMessage()+"\n");
                System.err.print(_errorMessage.toString());
                _ctx.handleError(e);
            } finally {
                Closeables.close(stmt);
            }
        } else {
            try {
                String sql = String.format(VALIDATION_FUNCTION_WITH_BINDS, _requestValidationFunction);
                stmt = (OracleCallableStatement)_ctx.getConnection().prepareCall(sql);
                String value = null;
                for (String bind:VALIDATION_BINDS) {
                    _ctx.debug("Security Bind: " + bind);
                    // The ":" prefix limits binding to placeholders actually present, e.g.
                    // ":P_REQUEST" binds the request parameter "p_request".
                    if (sql.indexOf(":" + bind) > 0) {
                        if (bind.equals("PROCNAME")) {
                            value = _procedureName;
                        } else if (bind.equals("URL")) {

                            HttpServletRequest req = _ctx.getHttpServletRequest();
                            String url = null;
                            if (req.getQueryString() != null) {
                                url = req.getRequestURL().toString() + "?" + req.getQueryString()
                                              .toString();
                            } else {
                                url = req.getRequestURL().toString();
                            }

                            value = url;
                        
                        }   else {   
                            value = _ctx.getParameter(bind.toLowerCase());
                        }
                        // A missing parameter is bound as SQL NULL, so the expression still gets a
                        // value for every placeholder it names.
                        if (value == null) {
                            stmt.setNull(bind, Types.VARCHAR);
                        } else {
                            stmt.setString(bind, value);
                        }
                        _ctx.debug("--->" + value);
                        _ctx.debug("\n");
                    }
                }
                stmt.registerOutParameter("RET", Types.VARCHAR);
                stmt.execute();
                
                // Get out value from stmt, return "TRUE" or "FALSE"

                boolean isValidProcedure = Boolean.parseBoolean(stmt.getString("RET"));
                // In this branch the result is not written to the cache, so each request calls the
                // function again.
                exclude = !isValidProcedure;

                if (_ctx.isDebug()) {
                    _ctx.debug("\n ** checkRequestValidationFunction(), <" + _procedureName + "> exclude=" + exclude+ "\n");
                }
            } catch (SQLException e) {
            	_errCode = e.getErrorCode();
            	if (e.getMessage().indexOf("PLS-00201") > 0) {
            		_errCode = 201;
            	}
                StringBuilder _errorMessage = new StringBuilder();
                _errorMessage.append("\nRequest Validation Function Failed:\n" + e.getMessage()+"\n");
                System.err.print(_errorMessage.toString());
                _ctx.handleError(e);
            } finally {
                Closeables.close(stmt);
            }
        }
        
        return exclude;
    }
    
    /**
     * Does nothing when the cache has been dropped, e.g. after updateSecuritySettings removed the
     * function.
     */
    private void addName(String key, boolean value) {
        if (key == null || LRU_NameExcludeMap == null) {
            return;
        }
        LRU_NameExcludeMap.put(key, new Boolean(value));
    }
  
    public int getErrorCode() {
        return _errCode;
    }

    /**
     * Reports 0 when no validation function is configured, because no cache exists then.
     */
    public static int getCacheSize() {
        if (LRU_NameExcludeMap == null) {
            return 0;
        } 
        return LRU_NameExcludeMap.size();
    }
    
    public static int getMaxEntries() {
        return MAX_ENTRIES;
    }

    /**
     * Applies only the keys present in the map, leaving other settings as they are. In the first
     * group, a new function takes precedence over clearCache, and maxEntries counts there only
     * when the function text changes.
     */
    public static boolean updateSecuritySettings(HashMap<String,String> securityMap) {
        boolean updated = false;
        int tmpMaxEntries = 0;
        synchronized (LOCK) {
            if (securityMap.containsKey("security.requestValidationFunction") || 
                securityMap.containsKey("security.clearCache") ||
                securityMap.containsKey("security.maxEntries") ) {
                                
                if (securityMap.containsKey("security.requestValidationFunction")) {
                 
                    String tmpValidationFunction = securityMap.get("security.requestValidationFunction");
                    // The new capacity is used only if the function text differs from the current
                    // one; an unchanged function keeps both its cache and MAX_ENTRIES.
                    tmpMaxEntries = securityMap.containsKey("security.maxEntries")?
                        Integer.parseInt(securityMap.get("security.maxEntries")) : MAX_ENTRIES;
                    if (tmpMaxEntries <= 0) {
                        tmpMaxEntries = DEFAULT_MAXENTRIES;
                    }
                    if (tmpValidationFunction != null && ! tmpValidationFunction.isEmpty()) {
                        // A different function gets an empty cache, since results from the old
                        // function no longer apply.
                        if (!tmpValidationFunction.equals(_requestValidationFunction)) {                    
                            // "drop and recreate" the cache for the new function
                            LRU_NameExcludeMap = Collections.synchronizedMap(new LRUCache<String, Boolean>(tmpMaxEntries));
                            // update 
                            _requestValidationFunction = tmpValidationFunction;
                            MAX_ENTRIES = tmpMaxEntries;
                        }
                    } else if ( LRU_NameExcludeMap != null) {
                        // kill cache void of a name to check with
                        _requestValidationFunction = null;
                        // An empty or null function turns validation off, and getCacheSize then
                        // reports 0.
                        LRU_NameExcludeMap = null;
                    }
                 } else {
                     // Clearing keeps the map and its capacity, so the next requests call the
                     // function again.
                     if (securityMap.containsKey("security.clearCache")) {
                         boolean isClearCache = Boolean.parseBoolean(securityMap.get("security.clearCache"));
                         if (isClearCache) {                          
                             if (LRU_NameExcludeMap != null) {
                                 LRU_NameExcludeMap.clear();                                                                  
                             }
                         }
                     }
                     // update cache entry size, the cache is only rebuilt when a validation function is set
                     if (securityMap.containsKey("security.maxEntries")) {
                         tmpMaxEntries =  Integer.parseInt(securityMap.get("security.maxEntries"));
                         if (tmpMaxEntries <= 0) {
                             tmpMaxEntries = DEFAULT_MAXENTRIES;
                         }
                         if (_requestValidationFunction != null && !_requestValidationFunction.isEmpty()) {
                             if (LRU_NameExcludeMap != null && LRU_NameExcludeMap.size() > 0){
                                 // The existing entries are copied out first so that they can be
                                 // moved into the cache rebuilt with the new capacity.
                                 LRUCache<String,Boolean> tmpMap = new LRUCache<String,Boolean>(MAX_ENTRIES); // cache as is
                                 tmpMap.putAll(LRU_NameExcludeMap);
                                 // "drop and recreate" with new amount of entries
                                 LRU_NameExcludeMap = Collections.synchronizedMap(new LRUCache<String, Boolean>(tmpMaxEntries));
                                 // restore to new cache capacity
                                 LRU_NameExcludeMap.putAll(tmpMap);
                             } else {
                                 LRU_NameExcludeMap = Collections.synchronizedMap(new LRUCache<String, Boolean>(tmpMaxEntries));
                             }
                         }
                         // Applied even when there is no function, so a cache built later uses
                         // this size.
                         MAX_ENTRIES = tmpMaxEntries;
                     }
                 }
       
            }
            // The whole list is replaced; an empty value removes it, so no name is refused for
            // being left off an allow list.
            if (securityMap.containsKey("security.inclusionList")) {
                String tmpInclusionList = securityMap.get("security.inclusionList");
                _inclusionList = null;
                if (tmpInclusionList != null && ! tmpInclusionList.isEmpty()) {
                    // Convert to arrayList
                    String[] inclusionList = Text.commaDelimited(tmpInclusionList);
                    addToInclusionList(inclusionList);
                }
                // set to new inclusion list
                _userInclusionList = tmpInclusionList;
            }
            // Either key rebuilds the full exclusion list, and the missing one falls back to its
            // stored value. Example: only disableDefaultExclusionList=true leaves just the stored
            // user exclusions.
            if (securityMap.containsKey("security.exclusionList") ||
                securityMap.containsKey("security.disableDefaultExclusionList")) {
                String tmpExclusionList = securityMap.containsKey("security.exclusionList")?
                                                    securityMap.get("security.exclusionList"):_userExclusionList;
                boolean tmpDisableDefaultExclusionList = securityMap.containsKey("security.disableDefaultExclusionList")?
                                                                Boolean.parseBoolean(securityMap.get("security.disableDefaultExclusionList"))
                                                                :_disableDefaultExclusionList;
                _exclusionList = null;
                if (!tmpDisableDefaultExclusionList) {
                    addToExclusionList(defaultExclusionList);
                }
                if (tmpExclusionList != null && ! tmpExclusionList.isEmpty()) {
                    // Convert to arrayList
                    String[] exclusionList = Text.commaDelimited(tmpExclusionList);
                    addToExclusionList(exclusionList);
                }
                // set to new exclusion list
                _userExclusionList = tmpExclusionList;
                _disableDefaultExclusionList = tmpDisableDefaultExclusionList;
               
            }
            // Returns true every time this method completes, whether or not any key matched.
            updated = true;
        }
        return updated;

    }

}
