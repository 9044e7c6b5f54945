/*
 * Runs the splitter's main on a small script in a temporary folder and checks what it writes: a
 * folder named after the script, an install script listing each section, and one file per section.
 */
package oracle.apex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class APEXExportSplitterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void splitsIntoSectionsWithInstallScript() throws Exception {
		File f = new File(tmp.getRoot(), "f100.sql");
		Files.write(f.toPath(), ("set define off\n--application/set_environment\nbegin null; end;\n"
				+ "--application/pages/page_00001 1.\nprompt Home\n").getBytes());
		APEXExportSplitter.main(new String[] { f.getPath() });
		File base = new File(tmp.getRoot(), "f100");
		// Text before the first marker goes to application/init.sql, listed first; the marker
		// "page_00001 1." becomes page_00001_1.sql, its space turned to an underscore and its
		// final dot dropped.
		assertEquals("@application/init.sql\n@application/set_environment.sql\n@application/pages/page_00001_1.sql\n",
				new String(Files.readAllBytes(new File(base, "install.sql").toPath())));
		assertEquals("set define off\n", new String(Files.readAllBytes(new File(base, "application/init.sql").toPath())));
		assertTrue(new File(base, "application/pages/page_00001_1.sql").isFile());

		// A name with "-" is a file too; with -flat the update script, named with the month of
		// the run, stays in the base folder.
		File g = new File(tmp.getRoot(), "my-app.sql");
		Files.copy(f.toPath(), g.toPath());
		APEXExportSplitter.main(new String[] { "-flat", "-update", g.getPath() });
		String today = oracle.dbtools.apex.utilities.APEXExportSplitterTest.today();
		// Exactly one file in my-app must begin with the helper's date text.
		assertEquals(1, new File(tmp.getRoot(), "my-app").list((dir, name) -> name.startsWith(today)).length);
	}
}
