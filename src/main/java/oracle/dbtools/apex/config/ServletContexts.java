/*
 * Works out the application's mount name: from getContextPath on Servlet 2.5 and later, and on
 * older containers from the second-last segment of the real path, falling back to apex.
 */
package oracle.dbtools.apex.config;

import java.io.File;

import javax.servlet.ServletContext;

abstract class ServletContexts {

  static String getContextPath(ServletContext ctx) {
    // ServletContext.getContextPath exists only from Servlet 2.5 on, hence the version test.
    if (2 < ctx.getMajorVersion() || (2 == ctx.getMajorVersion() && 5 <= ctx.getMinorVersion())) {
	return ctx.getContextPath();
    }

    // old tomcat
    String _realPath = null;
    try {
        _realPath = ctx.getRealPath(".");
    } catch (Exception ee) {}	
    
    if (_realPath == null  || _realPath.isEmpty()) {
      try {
        _realPath = ctx.getRealPath("/");
      } catch (Exception ee) {}	
    }


    String mountPoint =  "";
    if (_realPath != null && _realPath.length()>0) {		
	  mountPoint =  _realPath.substring(0, _realPath.lastIndexOf(File.separator));
	      mountPoint = mountPoint.substring(mountPoint.lastIndexOf(File.separator)+1);
    } else 
	  mountPoint = "apex";  // Cant figure out so default to apex


    return mountPoint;   
  }
 
}
