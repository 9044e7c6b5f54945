package oracle.dbtools.apex.hooks;

import java.io.IOException;

import oracle.dbtools.apex.ModApexContext;

import org.apache.commons.fileupload.FileItemStream;

/**
 * Hook that may store one uploaded file itself. Returning HANDLED stops the registry from offering
 * the file to later processors.
 */
public interface IFileUploadProcessor extends IProcessor {
   /** Process file that has been uploaded to APEX
    * @param ctx
    * @param paramName
    * @param id
    * @param file
    * @return
    * @throws IOException
    */
   public STATUS processFile(ModApexContext ctx,String paramName,String id,FileItemStream file) throws IOException;
   
}
