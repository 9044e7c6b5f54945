/*
 * Checks that -createImageWar packs a folder of static files into i.war in the working directory,
 * with every file under i/, when given a path with a trailing separator.
 */
package oracle.dbtools.apex.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** -createImageWar writes i.war in the working directory. */
	private final File war = new File("i.war");

	@After
	public void deleteWar() {
		// Runs after each test so no stale war is left for a later run; delete returns false if no
		// war was written.
		war.delete();
	}

	@Test
	public void createImageWarStoresTheFolderUnderI() throws Exception {
		File images = tmp.newFolder("images");
		// A nested folder, to show that sub-paths are kept under i/.
		new File(images, "css").mkdir();
		Files.write(new File(images, "apex.js").toPath(), "a".getBytes());
		Files.write(new File(images, "css/apex.css").toPath(), "b".getBytes());
		// A trailing separator, as shell completion gives it.
		Main.main(new String[] { "-createImageWar", images.getPath() + File.separator });
		List<String> entries = new ArrayList<String>();
		try (JarFile jar = new JarFile(war)) {
			jar.stream().forEach(e -> entries.add(e.getName()));
		}
		Collections.sort(entries);
		// Only file entries are expected, no directory entries, with / as the separator.
		assertEquals("[i/apex.js, i/css/apex.css]", entries.toString());
	}
}
