/*
 * Stores an uploaded file in the database and sets the upload parameter's value to the name the
 * database gives it. On first use it reads the APEX release once for the whole JVM and picks one
 * of two routes: apex_util.set_blob, or a direct insert into a document table. Both routes copy
 * the upload stream into a temporary session BLOB, bind it, and close it after the call. A
 * database error on either route leaves the status DECLINED.
 */
package oracle.dbtools.apex.hooks.fileUpload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.Random;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.config.ApexConfig;
import oracle.dbtools.apex.hooks.IFileUploadProcessor;
import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.StreamCopy;
import oracle.jdbc.OracleCallableStatement;
import oracle.sql.BLOB;

import org.apache.commons.fileupload.FileItemHeaders;
import org.apache.commons.fileupload.FileItemStream;

public class ApexFileLoader implements IFileUploadProcessor {
    
   enum WHICH_DOC_METHOD{CHECK,APEX,DOC};
   private final static Random RANDOM = new SecureRandom();
   /**
    * Shared by every instance. It stays CHECK until a release query succeeds, and while it is
    * CHECK processFile stores nothing and returns DECLINED.
    */
   private static WHICH_DOC_METHOD USE_APEX_UTIL_UPLOAD = WHICH_DOC_METHOD.CHECK;
   private final static String APEX_UTIL_CHECK = "select  version_no from apex_release";
   private final static String LOB_LOC="begin ? := apex_util.set_blob(p_file_name=>?,p_mime_type=>?,p_blob_content=>?,p_item_id=>?,p_application_id=>?, p_page_id=>?, p_session_id=>?, p_request=>? ); end;";
   private final static String DOC_INSERT=" BEGIN INSERT INTO %s (name, mime_type, content_type, dad_charset, last_updated, blob_content)  VALUES (:docname,:mimetype,:content_type,:charset,      sysdate,:blob_content)  RETURNING name into ?; end; ";

   @Override
   public STATUS processFile(ModApexContext ctx, String paramName, String id, FileItemStream file) throws IOException {
      STATUS ret = STATUS.DECLINED;	
       checkDocMethod(ctx);
       // The check must come first, because the branch below reads the state it sets.
       if(USE_APEX_UTIL_UPLOAD == WHICH_DOC_METHOD.APEX) {
          try {
             this.processApexFileUtil(ctx, paramName, id, file);
             ret = STATUS.HANDLED;
          } catch (SQLException e) {
             e.printStackTrace();
          }      
       } else if(USE_APEX_UTIL_UPLOAD == WHICH_DOC_METHOD.DOC) {
          try {
             this.processDocTable(ctx, paramName, id, file);
             ret = STATUS.HANDLED;
          } catch (SQLException e) {
             e.printStackTrace();
          }     
       } 
       
      return ret;
   }
   
   /**
    * Synchronized so the check runs once at a time per instance. The static state is only written
    * after a successful query, so a failed query is retried on the next upload.
    */
   private synchronized void checkDocMethod(ModApexContext ctx) {
      if(USE_APEX_UTIL_UPLOAD == WHICH_DOC_METHOD.CHECK) {
         PreparedStatement ps = null;
         ResultSet rs = null;
         try {
            ps = ctx.getConnection().prepareStatement(APEX_UTIL_CHECK);
            rs = ps.executeQuery();
            rs.next();
            String version = rs.getString(1);
            int verNum = 0;
            if(version != null && version.length() > 0) {
               // Only the text before the first dot counts, e.g. "3.2" gives 3 and so the document
               // table, and "18.1" gives 18 and so set_blob. A null or empty version gives 0.
               verNum = Integer.parseInt(version.substring(0,version.indexOf(".")));
            }
            
            ctx.debug("\n\n#######=====####### APEX Version: "+version+" number: "+verNum+"\n\n");
            if(verNum >= 4) {
                USE_APEX_UTIL_UPLOAD =WHICH_DOC_METHOD.APEX; 
            } else {
               USE_APEX_UTIL_UPLOAD =WHICH_DOC_METHOD.DOC;
            }
         } catch (SQLException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         } finally {
            Closeables.close(rs,ps);
         }
      }
   }
   
   /** Loads file directly into doc table
    * @param ctx
    * @param paramName
    * @param id
    * @param file
    * @throws SQLException
    * @throws IOException
    */
   public void processDocTable(ModApexContext ctx,String paramName,String id,FileItemStream file) throws SQLException,IOException {
      // The table name comes from configuration and falls back to the default shown.
      String sql = String.format(DOC_INSERT,ApexConfig.apexConfig().get("apex.docTable","FLOWS_FILES.WWV_FLOW_FILE_OBJECTS$"));
      CallableStatement   stmt = null;
      Blob blob = null;
      try{
         stmt = ctx.getConnection().prepareCall(sql);
         OracleCallableStatement cs = (OracleCallableStatement)stmt;
         // The random "F<number>/" prefix lets two uploads with the same file name get different
         // document names.
         cs.setStringAtName("docname","F"+RANDOM.nextInt(Integer.MAX_VALUE)+"/"+getFileName(file));
         // A type mapped from the file name wins over the content type the browser sent.
         String type = ctx.getMimeType(getFileName(file));
         if(type == null) { type=file.getContentType(); }
         cs.setStringAtName("mimetype",type);
         cs.setStringAtName("content_type","");
         cs.setStringAtName("charset","");
         blob = getBlob(ctx,file);
         cs.setBlobAtName("blob_content",blob);
         // The RETURNING placeholder is bound by position 6, after the five named binds. The name
         // it returns becomes the parameter's value.
         cs.registerOutParameter(6,Types.VARCHAR);
         cs.execute();
         String newFileName = cs.getString(6);
         ctx.addValue(paramName, newFileName);
      }finally{
         Closeables.close(blob,stmt);
      }
   }

   /** Adds file to uploaded files collection by using APEX_UTIL.set_blob
    * @param ctx
    * @param paramName
    * @param id
    * @param file
    * @throws IOException
    * @throws SQLException
    */
   public void processApexFileUtil(ModApexContext ctx,String paramName,String id,FileItemStream file) throws IOException,SQLException {    
      String fName = getFileName(file);
      String cType = file.getContentType();		
      ctx.debug("FILE"+fName);
      ctx.debug("TYPE"+cType);
      FileItemHeaders headers = file.getHeaders();
      Iterator<String> names = headers==null?null:headers.getHeaderNames();
      String name = null;
      while(names != null && names.hasNext()) {
         name = names.next();
         ctx.debug("--"+name+"="+headers.getHeader(name));			
      }
      // When there is no file name, nothing is stored and no value is added, but processFile still
      // returns HANDLED.
      if(fName != null && !fName.equals("")){
         OracleCallableStatement   stmt = null;
         Blob blob = null;
         try {
            stmt = (OracleCallableStatement)ctx.getConnection().prepareCall(LOB_LOC);
            stmt.registerOutParameter(1, java.sql.Types.VARCHAR);
            stmt.setString(2,fName);
            String type = ctx.getMimeType(getFileName(file));
            if(type == null) { type=file.getContentType(); }			
            blob = getBlob(ctx,file);
            stmt.setString(3,type);
            stmt.setBLOB(4,((BLOB)blob));
            // Binds the item id, then the application, page, session and request taken from the
            // request parameters.
            stmt.setString(5, id); 
            stmt.setString(6, ctx.getParameter("p_flow_id")); 
            stmt.setString(7, ctx.getParameter("p_flow_step_id")); 
            stmt.setString(8, ctx.getParameter("p_instance")); 
            stmt.setString(9, ctx.getParameter("p_request"));
            stmt.execute();
            // The value set_blob returns becomes the parameter's value in the request.
            ctx.addValue(paramName, stmt.getString(1));
            stmt.clearParameters();
         }catch(SQLException e){
            // The error is reported through the context and rethrown, so processFile returns
            // DECLINED.
            ctx.handleError(e);
            throw e;
         }finally{
            Closeables.close(blob,stmt);
         }
      }
   }
   /** get filename can be full path or just filename
    * @param file
    * @return
    */
   private String getFileName(FileItemStream file) {
      String fName = file.getName();
      // Strips any Windows or Unix path, e.g. "C:\\docs\\a.pdf" gives "a.pdf". Backslashes are
      // checked first, and a separator only at index 0 is kept.
      if(fName.indexOf("\\") > 0) {
        fName = fName.substring(fName.lastIndexOf("\\")+1);
      } else if(fName.indexOf("/") > 0) {
         fName = fName.substring(fName.lastIndexOf("/")+1);
      }
      return fName;
   }
   
   private Blob getBlob(ModApexContext ctx, FileItemStream file) throws IOException, SQLException {
      OutputStream out = null;
      InputStream in = null;
      try{
         // The BLOB lives for the database session and is returned open. Only the streams are
         // closed here, and callers close the BLOB after their call.
         Blob blob = BLOB.createTemporary(ctx.getConnection(),false,BLOB.DURATION_SESSION);
         out = blob.setBinaryStream(1);
         in = file.openStream();
         StreamCopy.drain(in,out);      
         return blob;
         
      }finally{
         Closeables.close(in,out);
      }

   }
}
