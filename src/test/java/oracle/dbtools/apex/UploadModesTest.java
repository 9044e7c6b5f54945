/*
 * One web application, started once for the class with excel2collection on and a document table
 * configured, serves all three tests, so database changes made by one stay for the others. The
 * first test lowers the release number and creates the table before posting files; the second
 * posts the workbook built below with p_request=xls2collection and reads the resulting collection
 * from show_collections; the third posts two files that are not old-format workbooks and then
 * checks the listener status.
 */
package oracle.dbtools.apex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.dbtools.rt.web.WebApp;

/**
 * The file upload's other modes: the document table of releases before 4, and an .xls
 * loaded into a collection with p_request=xls2collection and apex.excel2collection (settings
 * written into apex-config.xml, as the admin page does not keep them).
 */
public class UploadModesTest {
	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = Requests.start("apex.excel2collection", "true", "apex.docTable", "SCOTT.DOCUMENTS");
	}

	@AfterClass
	public static void stop() {
		app.close();
	}

	@Test
	public void beforeRelease4AnUploadGoesIntoTheDocumentTable() throws Exception {
		try (Connection db = Requests.database(app)) {
			// A release below 4 sends uploads to the document table; the change stays in the
			// shared database for the class's later tests.
			db.createStatement().executeUpdate("UPDATE APEX.APEX_RELEASE SET VERSION_NO = '3.2.1'");
			// WHERE 1 = 0 copies the file table's columns with no rows.
			db.createStatement().execute("CREATE TABLE SCOTT.DOCUMENTS AS SELECT * FROM FLOWS_FILES.WWV_FLOW_FILE_OBJECTS$ WHERE 1 = 0");
			db.commit();
			// an .xls without xls2collection is stored as a file too
			HttpResponse<String> page = Requests.multipart(app, "show_params", "a", new SimpleEntry<>("hello.txt", "Hello, documents.".getBytes()), "a",
					new SimpleEntry<>("book.xls", workbook()));
			assertEquals(page.body(), 200, page.statusCode());
			// The test expects the text file's row first under this descending order, the
			// workbook's second.
			ResultSet rs = db.createStatement().executeQuery("SELECT NAME, MIME_TYPE, BLOB_CONTENT FROM SCOTT.DOCUMENTS ORDER BY MIME_TYPE DESC");
			assertTrue(rs.next());
			// The field shows the name under which the first file was stored.
			assertTrue(page.body(), page.body().contains("<li>a = " + rs.getString(1) + "</li>"));
			assertTrue(rs.getString(1), rs.getString(1).matches("F\\d+/hello\\.txt"));
			assertEquals("text/plain", rs.getString(2));
			assertEquals("Hello, documents.", new String(rs.getBytes(3)));
			assertTrue(rs.next());
			assertTrue(rs.getString(1), rs.getString(1).matches("F\\d+/book\\.xls"));
		}
	}

	@Test
	public void xls2collectionLoadsEachSheetIntoTheItemsCollection() throws Exception {
		HttpResponse<String> page = Requests.multipart(app, "show_collections", "p_flow_id", "100", "p_flow_step_id", "1", "p_instance", "4242", "p_request",
				"xls2collection", "p_arg_names", "1001", "p_t01", new SimpleEntry<>("book.xls", workbook()));
		assertEquals(page.body(), 200, page.statusCode());
		// Drops trailing empty cells, so each row compares whatever number of unused columns the
		// table prints.
		String rows = page.body().replaceAll("(<td></td>)+</tr>", "</tr>");
		// One row per sheet row, numbered 1 to 3 across both sheets, with the sheet name before
		// the cells; Ann's formula B2*2 shows its value 2400, and the missing first cell in Rooms
		// shows empty.
		assertTrue(rows, rows.contains("<tr><td>P1_UPLOAD</td><td>1</td><td>Staff</td><td>Name</td><td>Salary</td></tr>\n"
				+ "<tr><td>P1_UPLOAD</td><td>2</td><td>Staff</td><td>Ann</td><td>1200</td><td>2400</td></tr>\n"
				+ "<tr><td>P1_UPLOAD</td><td>3</td><td>Rooms</td><td></td><td>Blue</td></tr>\n</table>"));
	}

	@Test
	public void aFileThatIsNoOldFormatWorkbookIsAnError() throws Exception {
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		// A zip with just a content-types entry has the outward form of a modern workbook.
		try (ZipOutputStream zip = new ZipOutputStream(xlsx)) {
			zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
		}
		// a modern-format workbook is a zip; the other a text file named .xls
		for (SimpleEntry<String, byte[]> file : Arrays.asList(new SimpleEntry<>("book.xlsx", xlsx.toByteArray()), new SimpleEntry<>("notes.xls", "Name,Salary\n".getBytes()))) {
			HttpResponse<String> page = Requests.multipart(app, "show_collections", "p_flow_id", "100", "p_flow_step_id", "1", "p_instance", "4343", "p_request",
					"xls2collection", "p_arg_names", "1001", "p_t01", file);
			assertEquals(file.getKey() + ": " + page.body(), 500, page.statusCode());
		}
		// the failed requests have given their connections back
		String status = app.send("GET", "listenerStatus", "manager").body();
		// Active: 0 shows no connection still held after the two failures.
		assertTrue(status, status.contains("Active: 0 "));
	}

	/** An .xls of two sheets; Rooms has no first cell, and Ann's third is a formula. */
	private static byte[] workbook() throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		HSSFSheet staff = book.createSheet("Staff");
		// Rows 0 and 1 are sheet rows 1 and 2, so B2 is Ann's salary 1200 and the formula gives
		// 2400.
		HSSFRow head = staff.createRow(0), ann = staff.createRow(1);
		head.createCell(0).setCellValue("Name");
		head.createCell(1).setCellValue("Salary");
		ann.createCell(0).setCellValue("Ann");
		ann.createCell(1).setCellValue(1200);
		ann.createCell(2).setCellFormula("B2*2");
		// Rooms gets a cell in column B only.
		book.createSheet("Rooms").createRow(0).createCell(1).setCellValue("Blue");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		return out.toByteArray();
	}
}
