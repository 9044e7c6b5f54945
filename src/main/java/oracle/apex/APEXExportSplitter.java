package oracle.apex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

/**
 * This class splits an APEX export file into individual files per section.
 */
public class APEXExportSplitter {

  private static boolean flatten = false;
  private static boolean checksum = true;
  private static boolean debug = false;
  private static boolean update = false;
  private static String baseFolder;
  private static FileOutputStream updateFile;

  private static void printUpdate(String s) throws Exception{
    if(update){
      if (updateFile == null){
          StringBuffer sb = new StringBuffer();
          // Calendar.MONTH is zero-based, so 1 is added for the month of the run.
          sb.append(Calendar.getInstance().get(Calendar.MONTH) + 1);
          sb.append("-");
          sb.append(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
          sb.append("-");
          sb.append(Calendar.getInstance().get(Calendar.YEAR));
          sb.append("-");
          sb.append(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
          sb.append("-");
          sb.append(Calendar.getInstance().get(Calendar.MINUTE));
          sb.append("-");
          sb.append(Calendar.getInstance().get(Calendar.SECOND));

          // The time stamp gives each run its own update file instead of overwriting an earlier
          // one.
          String fileName =baseFolder + File.separator +  "update-"+sb.toString()+".sql";

          updateFile = new FileOutputStream(new File(fileName));
          // The update script first runs the init and environment scripts, then the changed
          // sections.
          updateFile.write("@init.sql \r\n".getBytes());
          updateFile.write("@env.sql \r\n".getBytes());
      }
      updateFile.write(("@"+s+" \r\n").getBytes());
    }
  }
  /**
   * Used to write debug info.
   *
   * @param s the string to write
   */
  private static void log(String s) {
    if (debug) {
      System.out.print(s);
    }
  }

  /**
   * Copies a file from one location to another
   *
   * @param sourceFile the source file
   * @param destFile the destination file
   */
  private static void copy(File sourceFile, File destFile) {
    try {
      InputStream in = new FileInputStream(sourceFile);
      OutputStream out = new FileOutputStream(destFile);
      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
      in.close();
      out.close();
    } catch (Exception e) {
      System.err.println(e.getMessage());
    }
  }

  /**
   * This methods check if a file is new to existing in result directory. If it
   * is new or changed it is renamed and copied to the new location.
   *
   * @param sourceFile the source file
   * @param destFile the destination file
   */
  private static void checkFileForChanges(File sourceFile, String destFile) throws Exception {
    File targetFile = new File(destFile);
    boolean isUpdate = true;
    if (targetFile.exists()&&checksum) {
        // Equal Adler32 sums mean unchanged content; an unreadable file counts as sum 0.
        if (getCheckSum(sourceFile)==getCheckSum(targetFile)){
            isUpdate=false;
        }
    }

    if (isUpdate || !checksum){
      log("---Renaming... to "+destFile+"\n");
      copy(sourceFile, targetFile);
      // Only new or changed sections are listed in the update script.
      printUpdate(destFile);
    }

    //Clean Up TEMP Files
    sourceFile.delete();
  }


  private static long getCheckSum(File file){
    long chksum = 0L;

    try {
      CheckedInputStream cis = new CheckedInputStream(new FileInputStream(file), new Adler32());
      byte[] tempBuffer = new byte[128];
      while ((cis.read(tempBuffer)) >= 0);
      chksum = cis.getChecksum().getValue();
    } catch (IOException e) {

    }

    return chksum;
  }

  /**
   * Splits the given export file into separate files.
   *
   * @param fileName the export file to split
   */
  public static void processFile(String fileName) throws Exception{


    BufferedReader br = new BufferedReader(new FileReader(fileName));
    String s;
    FileWriter fw = null;
    File tempFile = null;
    // The base folder is the path up to its last dot, so "f100.sql" gives "f100".
    baseFolder = fileName.substring(0, fileName.lastIndexOf("."));
    String initFileName = "application/init.sql";
    if (flatten){
      initFileName = initFileName.replaceAll("/", "_");
    }
    StringBuffer storeBuffer = new StringBuffer("@"+initFileName+"\n");
    String initFile = baseFolder + "/"+initFileName;

    StringBuffer sbPageBuff = new StringBuffer();
    String currentDestFile = null;

    //for every line in source file
    while ((s = br.readLine()) != null) {
      // if we have a found a marker for a new section
      if (s.indexOf("--application") == 0) {
        //Flush data to non-main files
        if (fw != null) {
          fw.flush();
          fw.close();
          checkFileForChanges(tempFile, currentDestFile);
        }
        // The section marker names the target path, so "--application/pages/page 1." becomes
        // "application/pages/page_1" once dots are removed and spaces turned into underscores.
        String tempBuff = s.substring(s.indexOf("--") + 2);
        tempBuff = tempBuff.trim().replaceAll("\\.", "").replaceAll(" ", "_");

        // create target File
        String fileNameTemp =tempBuff+".sql";
        if (flatten){
          fileNameTemp = fileNameTemp.replaceAll("/", "_");
        }
        currentDestFile = baseFolder+"/"+fileNameTemp;

        // With -flat the name part has no "/", so the last "/" is the one added after the base
        // folder and that folder is the one created.
        File fileDirectory = new File(currentDestFile.substring(0,
            currentDestFile.lastIndexOf("/")));

        // Create directory if it doesn't exist
        fileDirectory.mkdirs();

        //add to install file, relative to the base folder
        storeBuffer.append("@" +currentDestFile.substring(baseFolder.length()+1)+"\n");

        // Each section is written to a temp file first so it can be compared with the existing
        // target before anything is overwritten.
        tempFile = File.createTempFile("apex", ".sql");
        log("--Processing:"+currentDestFile+"\n");
        fw = new FileWriter(tempFile);
      }

      // if file has a pointer
      if (fw != null) {
        fw.write(s+"\n");
      } else {
        // Lines before the first section marker are kept and written to the init file at the end.
        sbPageBuff.append(s+"\n");
      }
    }

    //Flush data to main
    if (fw != null) {
      fw.flush();
      fw.close();
      // The last section has no following marker, so it is flushed and checked here.
      checkFileForChanges(tempFile, currentDestFile);
    }
    // Without a section marker nothing has made the init file's folder yet.
    new File(initFile).getParentFile().mkdirs();
    FileWriter fInit = new FileWriter(initFile);
    fInit.write(sbPageBuff.toString());
    fInit.flush();
    fInit.close();

    String installFileName = "install.sql";
    if (flatten){
      installFileName = installFileName.replaceAll("/", "_");
    }
    FileWriter fi = new FileWriter(baseFolder + "/"+installFileName);
    fi.write(storeBuffer.toString());
    fi.flush();
    fi.close();

    // Resetting the stream makes the next file on the command line start its own update script.
    if (updateFile != null){
      updateFile.close();
      updateFile = null;
    }

  }

  public static void usage(){
      System.out.println("-help       : < print this syntax >");
      System.out.println("-flat       : < flat file structure >");
      System.out.println("-debug      : < print debug info >");
      System.out.println("-update     : < create update file >");
      System.out.println("-nochecksum : < don't check for changes >");
      System.exit(0);
  }

  /**
   * Takes a file as an argument
   *
   * @param args filenames of files to split
   */
  public static void main(String[] args) throws Exception {

    if (args.length == 0){
      usage();
    }

    // All options are read before any file is processed, so their position among the arguments
    // does not matter.
    for (int i = 0; i < args.length; i++){
      String s = args[i];
      if (s.equals("-flat")) {
          flatten = true;
          System.out.println("Using flat structure");
      } else if (s.equals("-nochecksum")) {
          checksum = false;
      } else if (s.equals("-debug")) {
          debug = true;
      } else if (s.equals("-update")) {
          update = true;

      } else if (s.equals("-help")) {
          usage();
      }
    }

  for (int i = 0; i < args.length; i++) {
      String s = args[i];
      // An argument starting with "-" is an option; every other one is a file.
      if (!s.startsWith("-")){
        try{
          System.out.println("Processing:"+s);
          processFile(s);
        }catch(Exception ex){
          // A failure is reported and the remaining files are still processed.
          System.err.println("Could not process:"+s);
          System.err.println(ex.getMessage());
        }

      }
    }
  }
}
