/*
 * Splits an export script into one file per section: each line beginning with "--application"
 * starts a new section whose text names a path under a base folder taken from the input file name,
 * and lines before the first marker go to application/init.sql. Each section is written to a temp
 * file first, then copied to its target only when the target is missing, its Adler-32 checksum
 * differs, or checksums are off, and each copied path is added to an optional update script.
 * processFile then writes install.sql listing init.sql and every section in input order, closes
 * the update script and can zip the base folder. The base folder and update stream are instance
 * state reset on each call, so one splitter handles files one after another.
 */
package oracle.dbtools.apex.utilities;

import java.io.BufferedReader;
import java.io.Closeable;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class APEXExportSplitter {
	private boolean _flatten = false;
	private boolean _checksum = true;
	private boolean _debug = false;
	private boolean _update = false;
	private boolean _zip = false;
	/**
	 * Set at the start of each processFile call and read by printUpdate and zipFolder, so those
	 * only give sensible paths once processFile has set it.
	 */
	private String _baseFolder = null;
	private String _outDir = null;

	public APEXExportSplitter(boolean flatten, boolean checksum, boolean debug, boolean update, boolean zip, String outDir) {
		_flatten = flatten;
		_checksum = checksum;
		_debug = debug;
		_update = update;
		_zip = zip;
		_outDir = outDir;
	}

	/**
	 * Opened by printUpdate on the first copied section and closed and reset at the end of
	 * processFile, so each input file gets its own update script, and none at all if no section
	 * was copied.
	 */
	private FileOutputStream updateFile = null;

	/**
	 * Appends "@<path>" to the update script, opening it on first use with a timestamped name and
	 * init/env calls, in the base folder as install.sql is.
	 */
	private void printUpdate(String s) throws Exception {
		if (_update) {
			if (updateFile == null) {
				StringBuffer sb = new StringBuffer();
				// Calendar months start at 0, hence the +1; no part is zero-padded, and each part
				// comes from its own Calendar.getInstance() call.
				sb.append(Calendar.getInstance().get(Calendar.MONTH) + 1).append("-");
				sb.append(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).append("-");
				sb.append(Calendar.getInstance().get(Calendar.YEAR)).append("-");
				sb.append(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)).append("-");
				sb.append(Calendar.getInstance().get(Calendar.MINUTE)).append("-");
				sb.append(Calendar.getInstance().get(Calendar.SECOND));
				String f = _baseFolder + File.separator + "update-" + sb.toString() + ".sql";
				updateFile = new FileOutputStream(new File(f));
				updateFile.write("@init.sql \r\n".getBytes());
				updateFile.write("@env.sql \r\n".getBytes());
			}
			// The path written is the full target path, base folder included, unlike the entries
			// in install.sql.
			updateFile.write(("@" + s + " \r\n").getBytes());
		}
	}

	private void log(String s) {
		if (_debug)
			System.out.print(s);
	}

	/**
	 * Failures are printed to stderr and not rethrown, so checkFileForChanges still records the
	 * path in the update script and deletes the temp file.
	 */
	private void copy(File src, File dst) {

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			StreamCopy.drain(in, out);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return;
		} finally {
			Closeables.close(in, out);
		}

	}

	/**
	 * Commits one finished section from its temp file to filename, copying only when needed, and
	 * always removes the temp file.
	 */
	private void checkFileForChanges(File file, String filename) throws Exception {
		File dest = new File(filename);
		boolean move = true;
		if (dest.exists() && _checksum) {
			if (getCheckSum(file) == getCheckSum(dest)) {
				move = false;
			}
		}

		// move is false only when checksums are on and both files hash the same; with checksums
		// off every section is rewritten and listed in the update script.
		if (move || _checksum == false) {
			log("---Renaming... to " + filename+"\n");
			copy(file, dest);
			printUpdate(filename);
		}
		file.delete();
	}

	/**
	 * Reads the whole file through an Adler32-checked stream and returns the final value; if
	 * reading fails it returns 0.
	 */
	private long getCheckSum(File file) {
		long checksum = 0;
		try {

			CheckedInputStream cis = new CheckedInputStream(new FileInputStream(file), new Adler32());

			byte[] tempBuf = new byte[128];
			// The bytes are discarded; reading is needed only to feed the checksum.
			while (cis.read(tempBuf) >= 0) {
			}
			checksum = cis.getChecksum().getValue();
			Closeables.close(cis);
		} catch (IOException ex) {
		}
		return checksum;
	}

	public void processFile(String fileName) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(fileName));

		String line = null;
		File tmpFile = null;

		// The base folder is the name up to the last ".", so "f100.sql" gives "f100"; a name
		// without "." throws here.
		_baseFolder = fileName.substring(0, fileName.lastIndexOf("."));
		String initFileName = "application/init.sql";
		if (_flatten)
			initFileName = initFileName.replaceAll("/", "_");
		StringBuffer runScript = new StringBuffer();
		// init.sql comes first in install.sql, so the preamble before the first marker runs before
		// any section.
		runScript.append("@" + initFileName+"\n");

		initFileName = _baseFolder + "/" + initFileName;
		String currentFileName = null;
		FileWriter currentWriter = null;

		StringBuffer init = new StringBuffer();

		try {
			while ((line = in.readLine()) != null) {
				// Only a marker at column 0 counts; the marker line itself is then written as the
				// first line of its new section, since the write below runs after the switch.
				if (line.indexOf("--application") == 0) {
					if (currentWriter != null) {
						Closeables.close(currentWriter);
						checkFileForChanges(tmpFile, currentFileName);
					}
					// Drops the leading "--", trims, removes every "." and turns spaces into "_",
					// so "--application/shared_components/foo.bar baz" gives
					// "application/shared_components/foobar_baz"; with flatten the next steps make
					// "application_shared_components_foobar_baz.sql".
					currentFileName = line.substring(line.indexOf("--") + 2).trim().replaceAll("\\.", "").replaceAll(" ", "_");
					currentFileName = currentFileName + ".sql";
					if (_flatten)
						currentFileName = currentFileName.replaceAll("/", "_");

					currentFileName = _baseFolder + "/" + currentFileName;

					// With flatten the section name has no "/" left, so this creates just the base
					// folder.
					File dir = new File(currentFileName.substring(0, currentFileName.lastIndexOf("/")));
					dir.mkdirs();

					// install.sql paths are relative to the base folder, so that part is dropped.
					runScript.append("@" + currentFileName.substring(_baseFolder.length() + 1)+"\n");

					// A fresh temp file per section means the target is touched only after
					// checkFileForChanges compares it.
					tmpFile = File.createTempFile("apex", ".sql");
					log("--Processing:" + currentFileName + "\n");
					currentWriter = new FileWriter(tmpFile);
				}

				// if no current app file has been created yet, create in the init.sql
				if (currentWriter != null) {
					currentWriter.write(line + "\n");
				} else {
					init.append(line + "\n");
				}
			}
		} finally {
			// Closing here, even when reading fails, flushes the last section before it is
			// committed below.
			Closeables.close(currentWriter);
		}

		// Commits the last section; with no marker in the input there is none, and nothing has
		// made the init file's folder yet.
		if (tmpFile != null)
			checkFileForChanges(tmpFile, currentFileName);
		// init.sql is always overwritten, without a checksum test, and never goes into the update
		// script.
		new File(initFileName).getParentFile().mkdirs();

		FileWriter file = null;
		try {
			file = new FileWriter(initFileName);
			file.write(init.toString());
		} finally {
			Closeables.close(file);
		}

		String installFileName = "install.sql";
		if (_flatten)
			installFileName = installFileName.replaceAll("/", "_");

		try {
			file = new FileWriter(_baseFolder + "/" + installFileName);
			file.write(runScript.toString());
		} finally {
			Closeables.close(file);
		}

		Closeables.close(updateFile);
		updateFile = null;

		if (_zip) {
			// The archive lands beside the base folder, so "f100" gives "f100.zip", with entries
			// relative to the folder.
			String outFilename = _baseFolder + ".zip";

			ZipOutputStream out = null;
			try {
				out = new ZipOutputStream(new FileOutputStream(outFilename));

				zipFolder(out, _baseFolder);
			} finally {
				Closeables.close(out);
			}
		}
	}

	/**
	 * Recurses into subfolders and adds each regular file as an entry whose name is its absolute
	 * path minus the absolute base folder and one separator, so f100/application/init.sql is
	 * stored as application/init.sql.
	 */
	public void zipFolder(ZipOutputStream out, String folder) throws IOException {
		File base = new File(folder);
		File[] files = base.listFiles();
		for (File f : files) {
			if (f.isDirectory()) {
				zipFolder(out, f.getAbsolutePath());
			} else {
				// entry names are relative to the base folder
				String name = f.getAbsolutePath().substring(new File(_baseFolder).getAbsolutePath().length() + 1);
				System.out.println("Adding:" + name);
				out.putNextEntry(new ZipEntry(name));
				FileInputStream in = null;
				try {
					in = new FileInputStream(f);
					StreamCopy.drain(in, out);
				} finally {
					Closeables.close(in);
					out.closeEntry();
				}
			}
		}
	}

	/**
	 * Ends the JVM with status 0 after printing, so nothing after a call to usage runs.
	 */
	public static void usage() {
		System.out.println("-help       : < print this syntax >");
		System.out.println("-flat       : < flat file structure >");
		System.out.println("-debug      : < print debug info >");
		System.out.println("-update     : < create update file >");
		System.out.println("-nochecksum : < don't check for changes >");
		System.out.println("-zip        : < zip it all up >");
		System.exit(0);
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0)
			usage();

		boolean flatten = false;
		boolean checksum = true;
		boolean update = false;
		boolean split = false;
		boolean zip = false;
		boolean debug = false;
		String outDir = null;

		// First pass reads options, so their position among the file names doesn't matter;
		// unrecognised options are ignored.
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("-flat")) {
				flatten = true;
				System.out.println("Using flat structure");
			} else if (arg.equals("-nochecksum")) {
				checksum = false;
			} else if (arg.equals("-debug")) {
				debug = true;
			} else if (arg.equals("-update")) {
				update = true;
			} else if (arg.equals("-dir")) {
				outDir = arg;
			} else if (arg.equals("-zip")) {
				zip = true;
			} else if (arg.equals("-help")) {
				usage();
			}
		}

		APEXExportSplitter splitter = new APEXExportSplitter(flatten, checksum, debug, update, zip, outDir);

		// Second pass processes each file in order; a failure is printed and the loop goes on with
		// the next file.
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// An argument starting with "-" is an option; every other one is a file.
			if (!arg.startsWith("-")) {
				try {
					System.out.println("Processing:" + arg);
					splitter.processFile(arg);
				} catch (Exception e) {
					System.err.println("Could not process:" + arg);
					System.err.println(e.getMessage());
				}
			}
		}
	}

}
