package oracle.dbtools.apex;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.apex.hooks.ProcessorRegistry;
import oracle.dbtools.apex.utilities.Text;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/** Utility class for iterating the request fields and outputting
 * the files in streaming mode using the FileUpload processors.
 * 
 * During processing, we keep track of the last p_arg_names value
 * encountered and pass it along with each file field.
 */
public class FileUpload {
	private ModApexContext _ctx;

	public FileUpload(ModApexContext ctx) {
		_ctx = ctx;	
	}

	public void loadFiles() throws FileUploadException, IOException {
		ServletFileUpload upload = new ServletFileUpload();
		// This is streaming mode, so fields arrive in request order and each item must be read
		// before moving on to the next.
		FileItemIterator iter = upload.getItemIterator(_ctx.getHttpServletRequest());
		String value = null;
		String lastArg = null;
		while (iter.hasNext()){
        	value = null;
            FileItemStream item = iter.next();
            String name = item.getFieldName();
            InputStream stream = item.openStream();
            if (item.isFormField()) {
            	// Process all other form fields as args
                value = Streams.asString(stream, Text.defaultEncoding());
                _ctx.debug("Form field " + name + " with value " + value + " detected.");
                // A file field is tied to the most recent p_arg_names value that appeared before
                // it in the request; a file arriving before any such field gets null.
                if (name.equals("p_arg_names")) {
                	lastArg = value;
                }
				_ctx.addValue(name, value);
            } else {
            	_ctx.debug("File field " + name + " with file name "
                        + item.getName() + " detected.");
            	// Output file field in streaming mode using appropriate Staging Processor
				ProcessorRegistry.fileUploadPreProcess(_ctx,name,lastArg,item);
            }
        }
	}
	/**
	 * Pairs a file stream with its field name and the preceding argument name.
	 */
	class FileItem {
		private FileItemStream _item;
		private String _lastArg;
		private String _name;

		FileItem(String name, String lastArg, FileItemStream item){
			_name = name;
			_lastArg = lastArg;
			_item = item;
		}
		String getName() {
			return _name;
		}
		String getArg() {
			return _lastArg;
		}
		FileItemStream getItem() {
			return _item;
		}
	}
}
