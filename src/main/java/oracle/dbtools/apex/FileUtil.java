/*
 * Copies a file from disk straight into the servlet response body through StreamCopy.drain,
 * without setting a content type or length here.
 */
package oracle.dbtools.apex;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.StreamCopy;

/** Utility functions related to File and Streams.
 */
public class FileUtil {
	
	/**
	 * Stream a file to HTTP response
	 */
	public static void streamFile(String filePath, HttpServletResponse resp) throws IOException {
		FileInputStream fis = null;
		OutputStream os = null;
		try {
			fis = new FileInputStream(new File(filePath));
			os = resp.getOutputStream();
			StreamCopy.drain(fis,os);
		} finally {
			// Runs after success or failure; fis or os may still be null here if opening the file
			// or getting the response stream threw.
			Closeables.close(new Closeable[]{fis, os});
		}
	}
	
}
