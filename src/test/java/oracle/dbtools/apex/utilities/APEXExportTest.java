/*
 * Runs the export command against the seeded database named by DB, writing into a temporary
 * folder, and checks which files appear and what they hold. It covers a whole workspace split into
 * folders, one application under its alias, an instance export, and the error paths that end the
 * process with status 1. Application 100 has the alias SAMPLE.
 */
package oracle.dbtools.apex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The export against the database stand-in's seed (workspaces SCOTT 1001 and HR 1002). */
public class APEXExportTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Connection arguments put in front of every run.
	 */
	static final String[] DB = { "-db", "localhost:1521:XE", "-user", "scott", "-password", "tiger" };

	/**
	 * DB followed by the extra arguments; for example, args("-split") gives the six DB arguments
	 * and then -split.
	 */
	static String[] args(String... more) {
		String[] all = Arrays.copyOf(DB, DB.length + more.length);
		System.arraycopy(more, 0, all, DB.length, more.length);
		return all;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	static String list(String dir) {
		// Sorted so listings compare in a stable order; a missing folder gives null and throws.
		String[] names = new File(dir).list();
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	@Test
	public void exportsTheWorkspaceByNameAndSplitsIt() throws Exception {
		String dir = tmp.getRoot().getPath();
		// -skipExportDate drops the header date, -expSavedReports adds saved reports such as 'My
		// open tasks', and -split writes a folder beside each file.
		APEXExport.main(args("-workspace", "SCOTT", "-skipExportDate", "-expSavedReports", "-split", "-outDir", dir));
		// Workspace SCOTT holds applications 100 and 101, each giving one file and one folder.
		assertEquals("[f100, f100.sql, f101, f101.sql]", list(dir));
		String f100 = read(new File(dir, "f100.sql"));
		assertTrue(f100, f100.startsWith("set define off\n"));
		assertTrue(f100, f100.contains("values (100, 1001, 'Sample Application', 'SAMPLE');"));
		assertTrue(f100, f100.contains("'My open tasks'"));
		assertFalse(f100, f100.contains("Date and Time"));
		assertEquals("--application/pages/page_00002\ninsert into apex.wwv_flow_steps (flow_id, id, name, title, body)\n"
				+ "values (100, 2, 'Tasks', 'Open Tasks', '<p>Tasks still to do.</p>');\n", read(new File(dir, "f100/application/pages/page_00002.sql")));
		assertTrue(read(new File(dir, "f101/install.sql")).contains("@application/pages/page_00001.sql\n"));
	}

	@Test
	public void mainExportsOneApplicationByIdUnderItsAlias() throws Exception {
		String dir = tmp.getRoot().getPath();
		// The same export reached through Main's -export option, this time by application id.
		Main.main(new String[] { "-export", "-db", "localhost:1521:XE", "-user", "scott", "-password", "tiger", "-application", "100",
				"-useAliasFileName", "-outDir", dir });
		// Only the alias name is written, not f100.sql.
		assertEquals("[SAMPLE.sql]", list(dir));
		String export = read(new File(dir, "SAMPLE.sql"));
		// Without -skipExportDate the header carries the date line, and without -expSavedReports
		// the saved report is absent.
		assertTrue(export, export.contains("\n--   Date and Time:   "));
		assertTrue(export, export.contains("--application/pages/page_00001\n"));
		assertFalse(export, export.contains("My open tasks"));
	}

	/** An application without an alias (101, 200) keeps its f<id>.sql name. */
	@Test
	public void instanceUnderAliasesKeepsTheIdNameOfAnApplicationWithoutAlias() throws Exception {
		String dir = tmp.getRoot().getPath();
		APEXExport.main(args("-instance", "-useAliasFileName", "-outDir", dir));
		assertEquals("[SAMPLE.sql, f101.sql, f200.sql]", list(dir));
	}

	/** Runs the command in its own JVM, as it ends with System.exit on these paths. */
	private String fails(String... more) throws Exception {
		// The child uses the same java binary and class path as the test JVM, with APEXExport as
		// its main class.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				APEXExport.class.getName());
		pb.command().addAll(Arrays.asList(args(more)));
		// The working directory is the temporary folder, so any file written would show in the
		// listing at the end. Standard error is merged into standard output so messages and usage
		// land in one string.
		Process p = pb.directory(tmp.getRoot()).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 1, p.waitFor());
		return out;
	}

	@Test
	public void unknownWorkspaceIdOrApplicationNameOrNothingToExportEndsTheCommand() throws Exception {
		assertTrue(fails("-workspace", "999").contains("Invalid Workspace ID '999' for User 'scott'"));
		assertTrue(fails("-application", "No such app").contains("Could locate id for application 'No such app'"));
		// No option besides the connection arguments prints the usage text.
		String usage = fails();
		assertTrue(usage, usage.startsWith("Usage APEXExport"));
		// None of the three failed runs left a file behind.
		assertEquals("[]", list(tmp.getRoot().getPath()));
	}
}
