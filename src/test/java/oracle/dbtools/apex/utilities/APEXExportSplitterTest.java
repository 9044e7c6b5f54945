/*
 * Tests the export splitter's command line on small exports written by export(). Each
 * "--application/..." marker starts a section file under a folder named after the export, and the
 * text before the first marker becomes application/init.sql. install.sql lists the sections as @
 * lines. With -update the splitter also writes an update-... script, listing only changed sections
 * unless -nochecksum is given. -flat replaces path separators with underscores, and -zip packs the
 * folder. Each test runs in a fresh temporary folder.
 */
package oracle.dbtools.apex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class APEXExportSplitterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The install script expected for export()'s layout: init first, then the sections in file
	 * order.
	 */
	static final String INSTALL = "@application/init.sql\n@application/set_environment.sql\n"
			+ "@application/pages/page_00001.sql\n@application/end_environment.sql\n";

	/** Writes an export in the sectioned layout: a prologue, then "--application/..." sections. */
	static File export(File dir, String name, String page) throws IOException {
		// Overwrites an existing file, which updateListsOnlyChangedSectionsUnlessNochecksum uses
		// to change the page.
		File f = new File(dir, name);
		try (FileWriter w = new FileWriter(f)) {
			// Three markers give three section files, and the "set define off" prologue becomes
			// init.sql.
			w.write("set define off\n--application/set_environment\nbegin null; end;\n/\n"
					+ "--application/pages/page_00001\nprompt " + page + "\n--application/end_environment\ncommit;\n");
		}
		return f;
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/**
	 * Update scripts are found by prefix because the end of their names is not predictable.
	 * listFiles returns null for a missing folder, which makes this throw.
	 */
	private List<File> updates(File folder) {
		List<File> found = new ArrayList<File>();
		for (File f : folder.listFiles()) {
			if (f.getName().startsWith("update-")) {
				found.add(f);
			}
		}
		return found;
	}

	/** Only an argument starting with "-" is an option: "my-app.sql" is a file. */
	@Test
	public void splitsIntoSectionsWithInstallScript() throws Exception {
		File f = export(tmp.getRoot(), "my-app.sql", "Home");
		APEXExportSplitter.main(new String[] { f.getPath() });
		// The base folder is the file name without .sql, hyphen included.
		File base = new File(tmp.getRoot(), "my-app");
		assertEquals(INSTALL, read(new File(base, "install.sql")));
		assertEquals("set define off\n", read(new File(base, "application/init.sql")));
		// A section file starts with its own marker line.
		assertEquals("--application/pages/page_00001\nprompt Home\n", read(new File(base, "application/pages/page_00001.sql")));
		assertTrue(new File(base, "application/end_environment.sql").isFile());
	}

	@Test
	public void updateWithSeveralFilesWritesAnUpdateScriptForEach() throws Exception {
		File f100 = export(tmp.getRoot(), "f100.sql", "Home");
		File f200 = export(tmp.getRoot(), "f200.sql", "Home");
		APEXExportSplitter.main(new String[] { "-update", f100.getPath(), f200.getPath() });
		// Only the last export's folder is checked here.
		File base = new File(tmp.getRoot(), "f200");
		assertEquals(INSTALL, read(new File(base, "install.sql")));
		List<File> updates = updates(base);
		assertEquals(1, updates.size());
		assertTrue(updates.get(0).getName(), updates.get(0).getName().startsWith(today()));
		String update = read(updates.get(0));
		// Script lines end in a space and CRLF; two fixed header lines come first, then section
		// paths that include the base folder.
		assertTrue(update, update.startsWith("@init.sql \r\n@env.sql \r\n"));
		assertTrue(update, update.contains("@" + base.getPath() + "/application/end_environment.sql \r\n"));
	}

	@Test
	public void updateListsOnlyChangedSectionsUnlessNochecksum() throws Exception {
		File f = export(tmp.getRoot(), "f100.sql", "Home");
		File base = new File(tmp.getRoot(), "f100");
		APEXExportSplitter.main(new String[] { "-update", f.getPath() });
		// The first run writes a script; deleting it leaves the second run's script as the only
		// one.
		updates(base).get(0).delete();
		// Rewriting the export with a new page text changes exactly one section.
		export(tmp.getRoot(), "f100.sql", "Changed");
		APEXExportSplitter.main(new String[] { "-update", f.getPath() });
		File update = updates(base).get(0);
		// Only page_00001 is listed, since the other sections match their earlier content.
		assertEquals("@init.sql \r\n@env.sql \r\n@" + base.getPath() + "/application/pages/page_00001.sql \r\n", read(update));
		assertEquals("--application/pages/page_00001\nprompt Changed\n", read(new File(base, "application/pages/page_00001.sql")));

		update.delete();
		APEXExportSplitter.main(new String[] { "-update", "-nochecksum", f.getPath() });
		// 5 lines: the two header lines plus all three sections, changed or not.
		assertEquals(5, read(updates(base).get(0)).split("\r\n").length);
	}

	/** The update script is named with the month of the run, not the zero-based Calendar.MONTH. */
	public static String today() {
		// Month and day are not zero-padded, so month 3, day 7 give "update-3-7-" followed by the
		// year.
		LocalDate d = LocalDate.now();
		return "update-" + d.getMonthValue() + "-" + d.getDayOfMonth() + "-" + d.getYear() + "-";
	}

	/** With -flat the update script stays in the base folder, as install.sql does, and is zipped. */
	@Test
	public void flatLayoutAndZip() throws Exception {
		File f = export(tmp.getRoot(), "f100.sql", "Home");
		APEXExportSplitter.main(new String[] { "-flat", "-update", "-zip", f.getPath() });
		File base = new File(tmp.getRoot(), "f100");
		// Flat install lines use underscores, as in @application_init.sql.
		assertEquals(INSTALL.replace('/', '_'), read(new File(base, "install.sql")));
		assertTrue(new File(base, "application_pages_page_00001.sql").isFile());
		// No subfolder is created in the flat layout.
		assertFalse(new File(base, "application").exists());

		List<String> entries = new ArrayList<String>();
		// The zip sits beside the base folder and is named after the export.
		try (ZipFile zip = new ZipFile(new File(tmp.getRoot(), "f100.zip"))) {
			zip.stream().forEach(e -> entries.add(e.getName()));
		}
		assertEquals(1, updates(base).size());
		// The update script's name varies, so it is removed by name, leaving only fixed names to
		// compare after sorting.
		assertTrue(entries.remove(updates(base).get(0).getName()));
		Collections.sort(entries);
		assertEquals("[application_end_environment.sql, application_init.sql, application_pages_page_00001.sql, "
				+ "application_set_environment.sql, install.sql]", entries.toString());
	}
}
