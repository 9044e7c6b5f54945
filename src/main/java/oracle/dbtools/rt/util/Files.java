/*
 * Resolves paths and opens files through a replaceable FileSystem kept in a static field, which
 * defaults to the operating system. Path strings first have ${name} placeholders replaced by
 * system properties, and the single-string file method also strips trailing slashes or backslashes
 * before the file system makes the File. Recursive delete and a search for a path fragment within
 * a file's absolute path round out the helpers.
 */
package oracle.dbtools.rt.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public abstract class Files {

	private Files() {

	}

	public static File file(String path) {
		if (path == null) {
			throw new NullPointerException("Path is required");
		}
		// strip trailing separators
		while ((path.endsWith("/") || path.endsWith("\\")) && path.length() > 1) {
			path = path.substring(0, path.length() - 1);
		}
		path = replaceVariables(path);
		return fileSystem.file(path);
	}

	public static File file(File parent, String path) {
		path = replaceVariables(path);
		File tmp = new File(parent, path);
		// Routing the joined path back through file(String) strips trailing separators and lets
		// the current file system create the File.
		return file(tmp.getPath());
	}

	public static File file(String parent, String path) {
		parent = replaceVariables(parent);
		path = replaceVariables(path);
		// The parent is turned into a File by the file system first, then joined by the
		// File-and-String overload.
		return file(fileSystem.file(parent), path);
	}

	public static Reader reader(File file) throws IOException {
		return fileSystem.reader(file);
	}

	public static Writer writer(File file) throws IOException {
		return writer(file, false);
	}

	public static Writer writer(File file, boolean append) throws IOException {
		return fileSystem.writer(file, append);
	}

	public static File createTempFile(String prefix, String suffix, File folder) throws IOException {
			return fileSystem.createTempFile(prefix, suffix, folder);
	}

	public static boolean delete(File path) {
		boolean succeeded = true;
		if (path != null && path.exists()) {
			// Children are deleted depth first, and the directory itself is removed only when
			// every child was deleted.
			if (path.isDirectory()) {
				File[] children = path.listFiles();
				// listFiles returns null when the directory cannot be read, which counts as
				// failure.
				if (children == null) {
					return false;
				}
				for (File child : children) {
					succeeded = delete(child);
					// return early so that the file itself is not deleted
					if (!succeeded) {
						break;
					}
				}
				if (succeeded) {
					succeeded = path.delete();
				}
			} else {
				succeeded = path.delete();
			}
		}
		// A null or nonexistent path counts as success.
		return succeeded;
	}

	
	public static int indexOfPath(File f,String path) {
		//make sure path aligns with separator
		path = path.replace("/", File.separator);
		String absPath = f.getAbsolutePath();
		return absPath.indexOf(path);
	}
	
	public static interface FileSystem {
		File file(String path);

		Reader reader(File file) throws IOException;

		Writer writer(File file, boolean append) throws IOException;

		File createTempFile(String prefix, String suffix, File folder) throws IOException;
	}

	/**
	 * Replace the file system in use.
	 * 
	 * @param fileSystem The new file system. If null, the operating system file system is used.
	 */
	static void setFileSystem(FileSystem fileSystem) {
		if (fileSystem == null) {
			fileSystem = new OSFileSystem();
		}
		// The replacement applies to every later static call in this class.
		Files.fileSystem = fileSystem;
	}

	private static class OSFileSystem implements FileSystem {

		@Override
		public File file(String path) {
			return new File(path);
		}

		@Override
		public Reader reader(File file) throws IOException {
			return new FileReader(file);
		}

		@Override
		public Writer writer(File file, boolean append) throws IOException {
			return new FileWriter(file, append);
		}

		@Override
		public File createTempFile(String prefix, String suffix, File folder) throws IOException {
			return File.createTempFile(prefix, suffix, folder);
		}
	}

	// Go through text and look for ${var} where var is a system property, if found replace with the value of the
	// property. If not found leave it as is.
	private static String replaceVariables(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		int start = 0;
		// Example with property home=/u: "${home}/x" gives "/u/x", "${nope}/x" stays "${nope}/x",
		// and "${a" with no closing brace is kept literally.
		int end = text.indexOf("${");
		while (end != -1) {
			b.append(text.substring(start, end));
			start = end;
			// Searching from end + 2 skips the "${"; with no closing brace end becomes -1, the
			// loop exits and the tail from start is appended unchanged.
			end = text.indexOf('}', end + 2);
			if (end != -1) {
				// have variable
				String variable = text.substring(start + 2, end);
				String value = System.getProperty(variable);
				if (value == null) {
					b.append(text.substring(start, end + 1));
				} else {
					b.append(value);
				}
				start = end + 1;
				// The next search begins after the closing brace, so a substituted value is never
				// rescanned.
				end = text.indexOf("${", start);
			}
		}
		b.append(text.substring(start));
		return b.toString();
	}

	private static FileSystem fileSystem = new OSFileSystem();
}
