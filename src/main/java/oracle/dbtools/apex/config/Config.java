/*
 * Servlet that on init works out which settings file path to use and which mount name the
 * application runs under, and keeps both in static fields. The path comes from the application's
 * real path, the config.dir init parameter, and the home and temp directories. It falls back to a
 * default path whether or not that file exists. GET requests are redirected to listenerAdmin and
 * POST requests are refused with 403.
 */
package oracle.dbtools.apex.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.InvalidPropertiesFormatException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Config extends HttpServlet
{
  private static final long serialVersionUID = 6352181992543371333L;

  public static String CONFIG_FILE_LOC = null;

  public static final String CONFIG_FILE = "apex-config.xml";
  private static final Object LOCK = new Object();
  private static String _configFile = null;
  private static String _mount;
  private static String _realPath;
  
  public Config() {}

  public static String getConfigFile(ServletConfig config) throws InvalidPropertiesFormatException, IOException
  {
    // The path is computed on the first call and returned from the static field afterwards.
    if (_configFile == null) {
        synchronized (LOCK) {
          try {
            _realPath = config.getServletContext().getRealPath(".");
          } catch (Exception ee) {}	
	
	  if (_realPath == null  || _realPath.length()==0) {
            _realPath = config.getServletContext().getRealPath("/");
	  }


	  String configParam = config.getInitParameter("config.dir");
	  String mountPoint =  "";
	  if (_realPath != null && _realPath.length()>0) {		
		// Takes the second-last path segment: with / as separator, a real path of /srv/apps/apex/
		// becomes /srv/apps/apex and then apex.
		mountPoint =  _realPath.substring(0, _realPath.lastIndexOf(File.separator));
		    mountPoint = mountPoint.substring(mountPoint.lastIndexOf(File.separator)+1);
	  } else 
	    mountPoint = "apex";  // Cant figure out so default to apex
	  

	  _mount = mountPoint;
	  ArrayList<String> cfgLocations = new ArrayList<String>();
	  ArrayList<String> mountCfgLocations = new ArrayList<String>();
	  mountCfgLocations.add(System.getProperty("user.home") + File.separator + mountPoint + File.separator + CONFIG_FILE);
	  cfgLocations.add(System.getProperty("user.home") + File.separator + CONFIG_FILE);
	  if (configParam!=null) {
	    // A value starting with ${ names a system property, so ${user.home}/cfg becomes the home
	    // directory followed by /cfg.
	    if (configParam.indexOf("${")==0) {
	      String name = configParam.substring(2, configParam.indexOf("}"));
	      mountCfgLocations.add(System.getProperty(name) + configParam.substring(configParam.indexOf("}")+1) + File.separator + mountPoint + File.separator + CONFIG_FILE);
	      cfgLocations.add(System.getProperty(name) + configParam.substring(configParam.indexOf("}")+1) + File.separator + CONFIG_FILE);
	    } else {
	      mountCfgLocations.add(configParam+ File.separator + mountPoint + File.separator + CONFIG_FILE);
	      cfgLocations.add(configParam + File.separator + CONFIG_FILE);
	    }
	  } else {
	    mountCfgLocations.add(System.getProperty("java.io.tmpdir") + File.separator + mountPoint + File.separator + CONFIG_FILE);
	    cfgLocations.add(System.getProperty("java.io.tmpdir")+File.separator+"APEX"+File.separator+CONFIG_FILE);
	  }

  	  String defaultConfig = System.getProperty("java.io.tmpdir")+File.separator+mountPoint + File.separator + CONFIG_FILE;
	
	  // Try on a mount point basis first
	  for (String cfg:mountCfgLocations) {
	    if (checkFile(cfg)) {
  	      _configFile = cfg;
	    }
	  }
          if (_configFile == null) {
            for (String cfg:cfgLocations) {
	      if (checkFile(cfg)) {
	        _configFile = cfg;
              }
            }
	  }
          // The default path is used even if no file is there yet.
          if (_configFile == null) {
	    _configFile = defaultConfig;
	  }
	  System.out.println("Using Config file:"+_configFile);
	}
    }
    return _configFile;
  }

  public static String getMount() {
    return _mount;
  }

  private static boolean checkFile(String file) {
    File cfg = new File(file);
    return cfg.exists();
  }

  public void init()
    throws ServletException
  {
    try {
      // Errors are printed and swallowed so the servlet still starts.
      getConfigFile(getServletConfig());
    }
    catch (InvalidPropertiesFormatException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    // The redirect target is relative, so it resolves against the request's own path.
    resp.sendRedirect("listenerAdmin");
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
  {
    String errMsg = "Requested url " + req.getRequestURL().toString() + " is not allowed for processing.";
    resp.sendError(HttpServletResponse.SC_FORBIDDEN, errMsg);
  }
}
