/*
 * A command-line tool that exports APEX applications to SQL files over a JDBC thin connection.
 * main parses the flags, connects, resolves application or workspace names to ids by querying the
 * repository, sets the output directory and calls exportFiles. exportFiles picks instance,
 * workspace or single-application mode and calls exportFile for each application. exportFile
 * streams the CLOB returned by wwv_flow_utilities.export_application_to_clob into a file and
 * records its path. When -split is given, main passes these paths to APEXExportSplitter after the
 * connection is closed. Failed name, alias or workspace lookups and unknown flags end the process
 * with exit status 1.
 */
package oracle.dbtools.apex.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

import oracle.jdbc.OracleDriver;

public class APEXExport
{

  private Connection gConn;
  /**
   * This lists applications through apex_applications, returning id, name and alias in the column
   * order exportFiles reads.
   */
  private final String gStmt = "select application_id, application_name,alias from apex_applications order by application_id";
  /**
   * This is the instance-mode list, read directly from wwv_flows and excluding rows whose
   * security_group_id is 10.
   */
  private final String gStmtInstance = "select id, name ,alias from wwv_flows where security_group_id <> 10 order by id";
  /**
   * The first statement sets the session's security group, and the second reads it back;
   * exportFiles compares the value read back with the requested workspace id.
   */
  private final String gStmtSetSGID =
    "begin wwv_flow_api.set_security_group_id(p_security_group_id=>?); end;";
  private final String gStmtGetSGID =
    "select v('FLOW_SECURITY_GROUP_ID') from dual";
  private boolean debug = false;
  private boolean skipDate = false;
  private boolean instance = false;
  private boolean savedReports = false;
  /**
   * Holds the absolute path of each file written, in export order, for main to hand to the
   * splitter.
   */
  private ArrayList<String> allExportFiles = new ArrayList<String>();
  private boolean useAliasFnames = false;
  private String _outDir;


  /** Export application files to the local disk
   * @param appIDToExport if set, export only this one application
   * @throws SQLException on database exception
   * @throws IOException on io exception
   */
  private void exportFiles(BigDecimal appIDToExport,
                           BigDecimal workspaceID, String userName) throws SQLException,
                                                                           IOException
  {
    //export the whole instance
    if (instance)
    {
      // query all apps
      
      String appName = null;
      
      // In instance mode, every row of the instance query is exported with its alias, which
      // getExportFile uses only when alias file names are enabled.
      PreparedStatement stmt = null;
      
      
      ResultSet result = null;
      try
      {
        
        stmt = gConn.prepareStatement(gStmtInstance);

        result = stmt.executeQuery();
        while (result.next())
        {
          BigDecimal appID = result.getBigDecimal(1);
          appName = result.getString(2);
          String appAlias = result.getString(3);

          System.out.println("Exporting Application " + appID + ":'" +
                             appName + "' ");

          if (debug)
          {
            Date now = new Date();
            System.out.println(" Start " + now);
          }

          this.exportFile(appID, appAlias);
          
          Date now = new Date();
          System.out.println("  Completed at " + now);
        }
      }
      finally
      {
        
       
        Closeables.close(result, stmt);
      }
    }
    else if (workspaceID != null && workspaceID.longValue() != 0)
    {
      //lets verify the workspace ID for the user:
      //set the security group id, read it back and compare
        
        
      
        BigDecimal securityGroupID = new BigDecimal(0);
      
        String appName = null;
        
        PreparedStatement stmt = null;
        try
        {
          // The requested workspace is set as the security group first, then read back below; the
          // comparison after that exits unless the two match.
          stmt = gConn.prepareStatement(gStmtSetSGID);
          stmt.setBigDecimal(1, workspaceID);
          stmt.executeUpdate();

        }
        finally
        {
          
          Closeables.close(stmt);
        }
        ResultSet result = null;
      try
      {
          
          stmt = gConn.prepareStatement(gStmtGetSGID);
          result = stmt.executeQuery();
  
          // The last row read wins. With no row, the value stays 0, which can never match here
          // because this branch runs only for a non-zero workspace id.
          while (result.next())
          {
            securityGroupID = result.getBigDecimal(1);            
  
          }
          
      }
      finally
      {
        
        Closeables.close(result, stmt);
      }
        
        

        // BigDecimal.equals compares scale as well as value, so 9999 and 9999.0 count as different
        // here.
        if (!(securityGroupID.equals(workspaceID)))
          {
            System.out.println("Invalid Workspace ID '"+ workspaceID + "' for User '" + userName + "'" );
            System.exit(1);
          
          }
         
        
  
 
        // query all apps
      
      try
      {
        
        // Once the workspace is verified, every row of the apex_applications query is exported in
        // id order.
        stmt = gConn.prepareStatement(gStmt);

        result = stmt.executeQuery();
        while (result.next())
        {
          BigDecimal appID = result.getBigDecimal(1);
          appName = result.getString(2);
          String appAlias = result.getString(3);

          System.out.println("Exporting Application " + appID + ":'" +
                             appName + "' ");

          if (debug)
          {
            Date now = new Date();
            System.out.println(" Start " + now);
          }

          this.exportFile(appID, appAlias);
          
          Date now = new Date();
          System.out.println("  Completed at " + now);
        }
      }
      finally
      {
        
        Closeables.close(result, stmt);
      }
    }   
         
     //export single application
      else
      {
        // Single-application mode is reached when neither -instance nor a non-zero workspace id
        // applies. The alias is passed as null, so getExportFile looks it up itself when alias
        // names are enabled.
        System.out.println("Exporting application " + appIDToExport);
  
        if (debug)
        {
          Date now = new Date();
          System.out.println(" Start " + now);
        }

        this.exportFile(appIDToExport, null);
        
        Date now = new Date();
        System.out.println("  Completed at " + now);
        
      }
    
    
    
  }


  /** export application appID to the local directory */
  public void exportFile(BigDecimal appID, String appAlias) throws SQLException,
                                                           IOException
  {
    // This stays true until the first line that starts with "set define". Every line before it is
    // dropped, and that line and all later ones are written.
    boolean firstTime = true;

    File theFile = getExportFile(appID, appAlias);
    
    CallableStatement cstmt = null;
    BufferedReader in = null;
    Writer owstream = null;
    try
    {
      cstmt =
          gConn.prepareCall("begin ? := wwv_flow_utilities.export_application_to_clob(?, ?); end;");
      // Parameter 3 gets "Y" or "N" according to -expSavedReports, and parameter 1 receives the
      // export as a CLOB.
      if (this.savedReports)
      {
        cstmt.setString(3, "Y");
      }
      else
      {
        cstmt.setString(3, "N");
      }
      cstmt.setBigDecimal(2, appID);
      cstmt.registerOutParameter(1, Types.CLOB);

      cstmt.execute();
      Clob clob = cstmt.getClob(1);
      owstream = Text.writer(new FileOutputStream(theFile));
      in = new BufferedReader(clob.getCharacterStream());
      String line = null;
      while ((line = in.readLine()) != null)
      {
        // readLine strips the line terminator, so "\n" is added back; the written file therefore
        // always uses newline endings.
        line += "\n";
        if (firstTime)
        {
          if (line.indexOf("set define") == 0)
          {
            firstTime = false;
            owstream.write(line, 0, line.length());
          }
        }
        else
        {
          // With -skipExportDate, lines beginning with "--   Date and Time:" are left out, but
          // only after the set define line has been seen.
          if (this.skipDate &&
              line.indexOf("--   Date and Time:") == 0)
          {
            //do nothing
          }
          else
          {
            owstream.write(line, 0, line.length());
          }

        } //if not first time
      } //while readLine
      if (debug)
        System.out.println(" Wrote " + theFile.length() + " bytes to " +
                           theFile.getAbsolutePath());

    }
    finally
    {
      Closeables.close(in, owstream, cstmt);
      
    
    }
    // The path is recorded only after the streams are closed and only when the export finished
    // without an exception.
    this.allExportFiles.add(theFile.getAbsolutePath());
  }


  /** get the list of all files that have been exported */
  private ArrayList<String> getAllFiles()
  {
    // This returns the field itself rather than a copy; main reads it only after all exports are
    // done.
    return this.allExportFiles;
  }


  /** create an empty export file for the given application (f12345.sql or alias.sql) */
  private File getExportFile(BigDecimal appID, String appAlias) throws IOException,
                                                           SQLException
  {
    // Names default to f<id>.sql, so application 31500 gives f31500.sql. With -useAliasFileName,
    // an alias such as "hr" gives hr.sql. An -outDir value is prefixed using the platform
    // separator.
    String filePath = null;
    if (this.useAliasFnames)
    {
      // In workspace and instance modes the alias comes from the query; single-app mode looks it
      // up here. An application without an alias keeps its f<id>.sql name.
      if (appAlias == null) //get the alias from DB
      {
        appAlias = this.getAlias(appID);
      }
      filePath = (appAlias != null ? appAlias : "f" + appID) + ".sql";
      
    }
    else
    {
      filePath = "f" + appID + ".sql";
    
    }
    if (_outDir != null) {
    	filePath = _outDir + File.separator + filePath;
    }
    File theFile = new File(filePath);
    // Any existing file at the path is deleted and an empty one is created, so exportFile always
    // writes into a fresh file.
    theFile.delete();
    theFile.createNewFile();
    return theFile;
  }


  /** get the alias for an application ID
   * @param id appplication ID 
   * @return the alias
   * @throws SQLException on database error
   */
  private String getAlias(BigDecimal id) throws SQLException
  {
    // If no application row matches the id, the process exits with status 1. A row with a null
    // alias returns null, and getExportFile then falls back to f<id>.sql.
    String alias = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try
    {
      stmt =
          gConn.prepareStatement("select alias from apex_applications where application_id = ?");
      stmt.setBigDecimal(1, id);
      rset = stmt.executeQuery();
      if (!rset.next())
      {
        System.err.println("Could locate alias for application '" + id + "'");
        System.exit(1);
      }
      else
      {
        alias = rset.getString(1);
      }
    }
    finally
    {
      if (rset != null)
        rset.close();
      if (stmt != null)
        stmt.close();
    }
    return alias;
  }


  /** get the id  for a workspace 
   * @param workspace2export the short name of the workspace
   * @return the id
   * @throws SQLException on database error
   */
  private BigDecimal resolveWorkspaceName(String workspace2export) throws SQLException
  {
    // The workspace is looked up by short name in WWV_FLOW_COMPANIES, and the first row's id is
    // taken; no match exits with status 1. The name column is selected but not read.
    BigDecimal id = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try
    {
      stmt =
          gConn.prepareStatement("select id, name from WWV_FLOW_COMPANIES where short_name = ?");
      stmt.setString(1, workspace2export);
      rset = stmt.executeQuery();
      if (!rset.next())
      {
        System.err.println("Could locate id for workspace '" +
                           workspace2export + "'");
        System.exit(1);
      }
      else
      {
        id = rset.getBigDecimal(1);
      }
    }
    finally
    {
      if (rset != null)
        rset.close();
      if (stmt != null)
        stmt.close();
    }
    return id;
  }

  /** get the id for an Application 
   * @param app2export the name of the application to export
   * @return the id
   * @throws SQLException on database error
   */
  private BigDecimal resolveAppName(String app2export) throws SQLException
  {
    // The application name must match exactly, and the first returned row's id is taken; if
    // several applications share the name, the row order decides which one. No match exits with
    // status 1.
    BigDecimal id = null;
    PreparedStatement stmt = null;
    ResultSet rset = null;
    try
    {
      stmt = gConn.prepareStatement("select application_id, application_name from apex_applications where application_name = ?");
      stmt.setString(1, app2export);
      rset = stmt.executeQuery();
      if (!rset.next())
      {
        System.err.println("Could locate id for application '" + app2export +
                           "'");
        System.exit(1);
      }
      else
      {
        id = rset.getBigDecimal(1);
      }
    }
    finally
    {
      if (rset != null)
        rset.close();
      if (stmt != null)
        stmt.close();
    }
    return id;
  }


  /** make the DB connection */
  public void connect(String url, String userName,
                      String password) throws SQLException
  {

    // The url is prefixed with "jdbc:oracle:thin:@", so -db takes a value such as
    // dbhost.example:1521:ORCL. Auto-commit is switched on for the connection.
    DriverManager.registerDriver(new OracleDriver());

    gConn = null;
    gConn =
        DriverManager.getConnection("jdbc:oracle:thin:@" + url,
                                                userName, password);
    gConn.setAutoCommit(true);
  }


  private static void usage()
  {
    // usage always ends the program with status 1, so main relies on it to stop after an unknown
    // flag or missing required settings.
    System.out.println("Usage APEXExport -db  -user  -password  -applicationid  -workspaceid -instance -skipExportDate -expSavedReports -debug  ");
    System.out.println("    -db               : Database connect url in JDBC format ");
    System.out.println("    -user             : Database username");
    System.out.println("    -password         : Database password");
    System.out.println("    -useAliasFileName : use alias.sql instead of f12345.sql");
    System.out.println("    -application      : ID or name for application to be exported");
    System.out.println("    -workspace        : Workspace ID or Name for which all applications to be exported");
    System.out.println("    -outDir           : Directory to export to");
    System.out.println("    -instance         : Export all applications");
    System.out.println("    -skipExportDate   : Exclude export date from application export files");
    System.out.println("    -expSavedReports  : Export all user saved interactive reports");
    System.out.println("    -split            : Split the export files");
    System.out.println("    -flat             : Split into a Flat file structure");
    System.out.println("    -update           : < create update file >");
    System.out.println("    -nochecksum       : < don't check for changes >");
    System.out.println("    ");
    System.out.println("    Application Example: ");
    System.out.println("       APEXExport -db dbhost.example:1521:ORCL -user scott -password tiger -application 31500 ");
    System.out.println("    Workspace  Example: ");
    System.out.println("       APEXExport -db dbhost.example:1521:ORCL -user scott -password tiger -workspace 9999 ");
    System.out.println("    Instance Example:");
    System.out.println("       APEXExport -db dbhost.example:1521:ORCL -user flows_020200 -password apex -instance ");
    System.exit(1);
  }

  private static boolean isNumber(String s)
  {
    // Any string BigDecimal accepts counts as a number, for example "31500" or "1e3", so such
    // values are treated as ids and anything else as a name to resolve.
    boolean ret = false;
    try
    {
      BigDecimal bd = null;
      bd = new BigDecimal(s);
      ret = true;
    }
    catch (Exception e)
    {
    }

    return ret;
  }

  public static void main(String[] args) throws Exception
  {
    String url = null;
    String userName = null;
    String password = null;
    String workspace2export = null;
    String app2export = null;
    String outDir = null;
    APEXExport exporter = new APEXExport();
    boolean flatten = false;
    boolean checksum = true;
    boolean update = false;
    boolean split = false;
    boolean zip = false;
    
    

    
    // Flags that take a value consume the next argument through ++i. The flags -db through
    // -instance match in any letter case, while -flat, -nochecksum, -update, -split and -zip must
    // match exactly. Parameters are echoed only after -debug has been read.
    for (int i = 0; i < args.length; i++)
    {
      if (exporter.debug)
      {
        System.out.println("Parameter:" + args[i]);
      }
      if (args[i].equalsIgnoreCase("-db"))
      {
        url = args[++i];
      }
      else if (args[i].equalsIgnoreCase("-user"))
      {
        userName = args[++i];
      }
      else if (args[i].equalsIgnoreCase("-password"))
      {
        password = args[++i];
      }
      else if (args[i].equalsIgnoreCase("-workspace"))
      {
        workspace2export = args[++i];
      }
      else if (args[i].equalsIgnoreCase("-application"))
      {
        app2export = args[++i];
      }
      else if (args[i].equalsIgnoreCase("-outDir"))
      {
          outDir = args[++i];
      }
      else if (args[i].equalsIgnoreCase("-debug"))
      {
        exporter.debug = true;
      }
      else if (args[i].equalsIgnoreCase("-skipExportDate"))
      {
        exporter.skipDate = true;
      }
      else if (args[i].equalsIgnoreCase("-expSavedReports"))
      {
        exporter.savedReports = true;
      }
      else if (args[i].equalsIgnoreCase("-useAliasFileName"))
      {
        exporter.useAliasFnames = true;
      }
      else if (args[i].equalsIgnoreCase("-instance"))
      {
        exporter.instance = true;
      }
      else if (args[i].equals("-flat"))
      {
    	 flatten = true;
         System.out.println("Using flat structure");
      }
      else if (args[i].equals("-nochecksum"))
      {
    	 checksum  = false;
      }
      else if(args[i].equals("-update"))
      {
    	 update = true;
      }
      else if(args[i].equals("-split"))
      {
         split = true;
      }
      else if(args[i].equals("-zip"))
      {
         zip = true;
      }
      else
      {
        usage();
      }
    }
    BigDecimal appID = null;
    BigDecimal workspaceID = null;
    // Numeric values become ids here; other values leave the id null and are resolved by name
    // after connecting.
    if (workspace2export != null)
    {
      if (isNumber(workspace2export))
      {
        workspaceID = new BigDecimal(workspace2export);
      }
    }
    if (app2export != null)
    {
      if (isNumber(app2export))
      {
        appID = new BigDecimal(app2export);
      }
    }

    if (exporter.debug)
    {
      System.out.println(url);
      System.out.println(userName);
      System.out.println(password != null ? "********" : null);
      System.out.println(workspaceID);
      System.out.println(appID);
      System.out.println(exporter.skipDate);
      System.out.println(exporter.savedReports);
      System.out.println(exporter.instance);
    }


    // Missing connection details, or nothing asked to export, end in usage and exit.
    if ((url == null) || (userName == null) || (password == null) ||
        ((app2export == null) && (workspace2export == null) && !exporter.instance))
    {
      usage();
    }


    try
    {
     
    	      
      // Connecting comes first because the name lookups and exports all use gConn. The output
      // directory must be set before exportFiles, since getExportFile reads it.
      exporter.connect(url, userName, password);
      
      if (appID == null && app2export != null)
      {
        appID =
            exporter.resolveAppName(app2export);
      }
      
      if (workspaceID == null && workspace2export != null)
      {
        workspaceID =
            exporter.resolveWorkspaceName(workspace2export);
      }
      
      exporter.setOutputDirectory(outDir);
      
      // Inside exportFiles, instance takes precedence, then workspace id, then application id, so
      // giving both -workspace and -application exports the whole workspace.
      exporter.exportFiles(appID, 
                 workspaceID,
                 userName);
      
    }
    finally
    {
      // The connection is closed even if an export throws. Splitting runs afterwards only on
      // success and needs only the files already on disk.
      Closeables.close(exporter.gConn);
    
    }

    if (split)
    {
      // The splitter gets the same outDir and debug setting, and it processes each exported file
      // in the order it was written.
      APEXExportSplitter splitter = new APEXExportSplitter(flatten, checksum, exporter.debug, update, zip, outDir);
      ArrayList<String> exportedFiles = exporter.getAllFiles();
      for (String fileName : exportedFiles)
      { 
    	     
           splitter.processFile(fileName);
         
      }
    }
  }

private void setOutputDirectory(String outDir) {
	this._outDir  = outDir;
}
}
