/*
 * Command-line entry: "-export" passes the remaining arguments to APEXExport.main, and
 * "-createImageWar" packs the folder named by the second argument into i.war in the working
 * directory, walking it with add so every entry sits under "i/".
 */
package oracle.dbtools.apex.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class Main {

	public static void main(String[] args) throws Exception {
		if (args[0].equals("-export")) {
			APEXExport.main(Arrays.copyOfRange(args, 1, args.length));
		} else if (args[0].equals("-createImageWar")) {
			// Any old i.war is deleted so the archive is rebuilt from scratch.
			File iWar = new File("i.war");
			if (iWar.exists()) {
				iWar.delete();
			}
			iWar = new File("i.war");

			JarOutputStream jarOut = null;
			try {
				jarOut = new JarOutputStream(new FileOutputStream(iWar));
				String base = new File(args[1]).getAbsolutePath();
				add(jarOut, base, base);
			} finally {
				Closeables.close(jarOut);
			}
		}
	}

	/**
	 * Adds files under path to the jar, with entry names relative to base and always prefixed with
	 * "i/".
	 */
	public static void add(JarOutputStream jarOut, String base, String path) throws IOException {
		File f = new File(path);
		if (f.isDirectory()) {
			for (File child : f.listFiles()) {
				add(jarOut, base, child.getAbsolutePath());
			}
		} else {
			String modPath;
			// Paths come from getAbsolutePath and normally take the else branch, which strips base
			// and one separator: base /x/img with file /x/img/css/a.css gives css/a.css, then
			// i/css/a.css; a file under a subfolder named i, such as i/a.png, keeps its name.
			if (path.endsWith(File.separator))
				modPath = path.substring(base.lastIndexOf(File.separatorChar));
			else {
				modPath = path.substring(base.length() + 1);
			}
			// Entry names take "/", whatever the platform's separator.
			modPath = modPath.replace(File.separatorChar, '/');
			if (!(modPath.startsWith("i/"))) {
				modPath = "i/" + modPath;
			}
			System.out.println("Adding:\t" + modPath);
			JarEntry entry = new JarEntry(modPath);
			jarOut.putNextEntry(entry);
			FileInputStream input = new FileInputStream(path);
			byte[] buff = new byte[8192];
			int cnt = 0;
			// Copies the file into the current entry in 8192-byte chunks until read returns -1.
			while ((cnt = input.read(buff)) != -1) {
				jarOut.write(buff, 0, cnt);
			}
			Closeables.close(input);
			jarOut.closeEntry();
		}
	}
}
