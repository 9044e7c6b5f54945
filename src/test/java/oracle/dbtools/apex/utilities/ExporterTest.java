/*
 * Opens the Exporter Swing window through its main method, sets its private fields by reflection
 * and clicks its buttons on the event thread. This checks the port field's key handling, the
 * workspace and application lists after Connect, and the command line the window builds. A second
 * test replaces DBUtils' private connection with a recording proxy to check that exec closes the
 * statement it created.
 */
package oracle.dbtools.apex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;

/** The Exporter window on a display (CI: xvfb-run), against the database stand-in. */
public class ExporterTest {
	/**
	 * Set only by the window test so the After method can dispose of it; it stays null in
	 * aQueryClosesItsStatement.
	 */
	private Exporter window;

	@After
	public void close() {
		if (window != null) {
			window.dispose();
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		java.lang.reflect.Field f = Exporter.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(window);
	}

	/**
	 * Depth-first search by button text that returns the first match in component order, or null
	 * if there is none.
	 */
	private static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			AbstractButton b = child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()) ? (AbstractButton) child
					: child instanceof Container ? button((Container) child, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	@Test
	public void connectsListsTheWorkspaceApplicationsAndGivesTheCommand() throws Exception {
		Exporter.main(new String[0]);
		// Finds the window that main made visible; get() throws if there is none.
		window = (Exporter) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof Exporter && f.isVisible()).findFirst().get();
		// A one-element array lets the lambda on the event thread hand the text back.
		String[] command = new String[1];
		// All Swing work runs on the event thread. A failure thrown there comes back out of
		// invokeAndWait wrapped in InvocationTargetException, so the test still fails.
		SwingUtilities.invokeAndWait(() -> {
			try {
				String[] values = { "username", "scott", "password", "tiger", "hostname", "localhost", "port", "1521", "sid", "XE" };
				for (int i = 0; i < values.length; i += 2) {
					this.<JTextComponent>field(values[i]).setText(values[i + 1]);
				}
				// The Port field takes editing keys and typed digits, and refuses other typed characters.
				JTextComponent port = field("port");
				// The events go straight to the field's listeners; the assertion below expects the
				// text to read 1521 afterwards.
				port.dispatchEvent(new KeyEvent(port, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_BACK_SPACE, '\b'));
				for (char c : "x1".toCharArray()) {
					port.dispatchEvent(new KeyEvent(port, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
				}
				assertEquals("1521", port.getText());
				button(window, "Connect").doClick();
				JComboBox<?> workspaces = field("workspaces"), applications = field("applications");
				// Two workspaces, in seed order, and the first has two applications.
				assertEquals("[SCOTT, HR]", Arrays.toString(new Object[] { workspaces.getItemAt(0), workspaces.getItemAt(1) }));
				assertEquals(2, applications.getItemCount());
				// Choosing HR reloads the application list with its single application.
				workspaces.setSelectedIndex(1);
				assertEquals(1, applications.getItemCount());
				assertEquals("Employees", applications.getItemAt(0).toString());
				button(window, "Split").doClick();
				JTabbedPane tabs = (JTabbedPane) window.getContentPane().getComponent(0);
				// The third tab holds the command field, read after Split has added -split.
				tabs.setSelectedIndex(2);
				command[0] = this.<JTextComponent>field("command").getText();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// 200 is the id of Employees, and every argument is followed by a space, including the
		// last.
		assertEquals("java -jar apex.jar -export -db localhost:1521:XE -user scott -password tiger -application 200 -expSavedReports -split ", command[0]);
	}

	@Test
	public void aQueryClosesItsStatement() throws Exception {
		DBUtils db = new DBUtils();
		db.connect("scott", "tiger", "localhost:1521:XE");
		java.lang.reflect.Field conn = DBUtils.class.getDeclaredField("_conn");
		conn.setAccessible(true);
		// The connection DBUtils opened, kept so the proxy can forward to it.
		Connection real = (Connection) conn.get(db);
		List<Statement> prepared = new ArrayList<Statement>();
		// Forwards every call to the real connection and records any Statement it returns.
		conn.set(db, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			Object result = method.invoke(real, args);
			if (result instanceof Statement) {
				prepared.add((Statement) result);
			}
			return result;
		}));
		// The seed has two workspaces.
		assertEquals(2, db.exec("select workspace_id from apex_workspaces").size());
		// The first statement exec created is closed by the time exec returns.
		assertTrue(prepared.get(0).isClosed());
	}
}
