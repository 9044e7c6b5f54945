/*
 * Copies only uploads whose name ends in ".csv" into a new temporary file, and reports every
 * upload as HANDLED.
 */
package oracle.dbtools.apex.hooks.samples;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.hooks.IFileUploadProcessor;
import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.apex.utilities.StreamCopy;

import org.apache.commons.fileupload.FileItemStream;

public class FileUploadSample implements IFileUploadProcessor {
	@Override
	public STATUS processFile(ModApexContext ctx, String paramName, String id, FileItemStream file) throws IOException {
		// The suffix check is case-sensitive, so "data.CSV" is not copied yet still HANDLED.
		if (file.getName().endsWith(".csv")) {
			// Each call makes a new uniquely named file in the default temporary directory.
			File tmp = File.createTempFile("upladed",".csv");
			FileOutputStream outStream = new FileOutputStream(tmp);
			InputStream inStream = file.openStream();
			StreamCopy.drain(inStream, outStream);
		}
		return STATUS.HANDLED;
	}

}
