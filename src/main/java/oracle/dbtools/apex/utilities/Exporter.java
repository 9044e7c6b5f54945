/*
 * Swing window that builds, but does not run, a command line for the export tool. The Connection
 * tab connects through a shared DBUtils and fills workspace and application lists, the Options tab
 * holds flag checkboxes, and the Command tab shows the text made by updateCommand. updateCommand
 * runs on typed keys, checkbox toggles and tab switches and reads every field each time. Choosing
 * a workspace reloads the application list filtered by that workspace's ID.
 */
package oracle.dbtools.apex.utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class Exporter extends JFrame {

	private JCheckBox expSavedReports;
	private JTextField username;
	private JCheckBox instance;
	private JCheckBox skipExportDate;
	private JCheckBox split;
	private JCheckBox flat;
	private JCheckBox update;
	private JCheckBox nochecksum;
	private JCheckBox zip;
	private JTextArea command;
	private JTextField hostname;
	private JTextField port;
	private JTextField sid;

	/**
	 * Shared by the Connect button and both combo boxes, so a new connect replaces the connection
	 * they query.
	 */
	private DBUtils dbUtil = new DBUtils();
	private JTextField password;
	private SQLJComboBox workspaces;
	private SQLJComboBox applications;

	/**
	 * Combo box filled by running its query with the current binds; load replaces its items.
	 */
	private class SQLJComboBox extends JComboBox {
		private String _sql;
		private String[] _binds;

		public SQLJComboBox(String sql) {
			_sql = sql;
		}

		public void setBinds(String... binds) {
			_binds = binds;
		}

		public void load() {
			// Runs with null binds until setBinds is called; exec skips binding for null.
			ArrayList<DBUtils.ResultMap> ret = dbUtil.exec(_sql, _binds);
			removeAllItems();
			for (DBUtils.ResultMap map : ret) {
				// Rows are displayed through ResultMap.toString, so by their NAME column; adding
				// to the just-emptied box makes the first row selected, which for workspaces fires
				// the listener that loads applications.
				addItem(map);
			}
		}

	}

	/**
	 * Checkbox whose toString is its flag plus a space when ticked and empty otherwise, so
	 * updateCommand appends boxes straight into the command; each toggle rebuilds the command.
	 */
	private class ChangableCheckBox extends JCheckBox {

		private String _cmd;

		public ChangableCheckBox(String name, String cmd, String help) {
			super(name);
			_cmd = cmd;
			setToolTipText(help);
			addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					updateCommand();
				}
			});
		}

		public String toString() {
			if (isSelected())
				return _cmd + " ";
			return "";
		}

	}

	public Exporter() {
		super("Oracle Application Express Exporter");

		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		buildUI();
		setMinimumSize(new Dimension(200, 200));
		JFrame.setDefaultLookAndFeelDecorated(true);
	}

	private JPanel getCommandPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		command = new JTextArea();
		JScrollPane sp = new JScrollPane(command);
		command.setLineWrap(true);
		command.setWrapStyleWord(true);
		panel.add(sp, BorderLayout.CENTER);
		return panel;
	}

	private JPanel getConnectionPanel() {
		JPanel panel = new JPanel(new GridBagLayout());

		// keyTyped fires before the field's text changes; the Command tab rebuilds the command
		// when it is shown.
		KeyListener keyListener = new KeyListener() {
			public void keyTyped(KeyEvent e) {
				updateCommand();
			}

			public void keyReleased(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
			}
		};

		username = new JTextField();
		username.addKeyListener(keyListener);

		password = new JPasswordField();
		password.addKeyListener(keyListener);

		hostname = new JTextField();
		hostname.addKeyListener(keyListener);

		// Typed characters other than digits are consumed; editing keys work as in the other
		// fields.
		port = new JTextField() {
			public void processKeyEvent(KeyEvent ev) {
				char c = ev.getKeyChar();

				if (ev.getID() != KeyEvent.KEY_TYPED || Character.isDigit(c) || Character.isISOControl(c)) {
					super.processKeyEvent(ev);
				} else {
					ev.consume();
				}
			}
		};
		port.addKeyListener(keyListener);

		sid = new JTextField();
		sid.addKeyListener(keyListener);

		// This one constraints object is mutated by addNameValue, which moves it down a row after
		// each call.
		GridBagConstraints gbc = new GridBagConstraints(0, //Start col
				0, //Start row
				1, //Cols
				1, //Rows
				0.0, //Relative x
				0.0, //Relative y,	
				GridBagConstraints.NORTHWEST, //Anchor	
				GridBagConstraints.NONE,  //fill
				new Insets(2, 1, 0, 1),	  //insets
				0, 0);  //paddingx & y

		addNameValue(panel, gbc, new JLabel("Username"), username);
		addNameValue(panel, gbc, new JLabel("Password"), password);
		addNameValue(panel, gbc, new JLabel("Hostname"), hostname);
		addNameValue(panel, gbc, new JLabel("Port"), port);
		addNameValue(panel, gbc, new JLabel("Sid/Service"), sid);
		// Both queries alias a NAME and an ID column, read by ResultMap.toString and the
		// listeners; unquoted aliases come back upper-case from Oracle metadata.
		workspaces = new SQLJComboBox("select workspace name,workspace_id id,w.* from apex_workspaces w");
		addNameValue(panel, gbc, new JLabel("Workspace"), workspaces);
		// The workspace ID is bound twice: a null ID matches every application, any other only
		// that workspace's.
		applications = new SQLJComboBox("select application_name name,application_id id,a.* from apex_applications a where (? is null or WORKSPACE_ID = ?)");
		addNameValue(panel, gbc, new JLabel("Applications"), applications);
		workspaces.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// The cast holds because exec stores every value through getString.
					String id = (String) ((DBUtils.ResultMap) e.getItem()).get("ID");
					applications.setBinds(id, id);
					applications.load();
				}
			}
		});
		JButton connect = new JButton("Connect");
		connect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only on success are workspaces loaded, which in turn loads the applications of
				// the first workspace.
				String ret = dbUtil.connect(username.getText(), password.getText(), url());
				if (ret != null) {
					showError(ret);
				} else {
					workspaces.load();
				}
			}
		});

		addNameValue(panel, gbc, connect);

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 2;
		gbc.weighty = 0.9;
		// Glue with vertical weight takes the spare height, keeping the rows at the top.
		panel.add(Box.createGlue(), gbc);

		return panel;
	}

	public void showError(String err) {
		JOptionPane.showConfirmDialog(this, err, "Connection Error", JOptionPane.YES_NO_OPTION);
	}

	private JPanel getOptionsPanel() {
		JPanel panel = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints(0, //Start col
				0, //Start row
				1, //Cols
				1, //Rows
				0.0, //Relative x
				0.0, //Relative y,	
				GridBagConstraints.NORTHWEST, //Anchor	
				GridBagConstraints.NONE,  //fill
				new Insets(2, 1, 0, 1),	  //insets
				0, 0);  //paddingx & y
		expSavedReports = new ChangableCheckBox("Export Saved Reports", "-expSavedReports", "Export all user saved interactive reports");
		// This fires updateCommand before command and the later checkboxes exist, which is why
		// updateCommand checks command for null.
		expSavedReports.setSelected(true);
		instance = new ChangableCheckBox("Instance", "-instance", "Exports All applications across all workspaces");
		skipExportDate = new ChangableCheckBox("Skip Export Date", "-skipExportDate", "Removes the Date of the export from the exported file");
		split = new ChangableCheckBox("Split", "-split", "Splits the exported file into more granular scripts");
		flat = new ChangableCheckBox("Flat", "-flat", "Places all split files into one directory instead of a hierarchy");
		update = new ChangableCheckBox("Update", "-update", "Generate an update.sql of only the changed parts");
		nochecksum = new ChangableCheckBox("No Checksum", "-nochecksum", "Does not perform a checksum to limit updates to updated files");
		zip = new ChangableCheckBox("Zip", "-zip", "Zips up the split files");

		addNameValue(panel, gbc, instance, skipExportDate);
		addNameValue(panel, gbc, expSavedReports);
		addNameValue(panel, gbc, update, split, flat);
		addNameValue(panel, gbc, nochecksum, zip);
		gbc.gridy++;
		gbc.weighty = 0.9;
		panel.add(Box.createGlue(), gbc);
		return panel;
	}

	private void buildUI() {
		JTabbedPane tabs = new JTabbedPane(JTabbedPane.RIGHT);
		tabs.addTab("Connection", getConnectionPanel());
		tabs.addTab("Options", getOptionsPanel());
		tabs.addTab("Command", getCommandPanel());
		// Rebuilding on tab switch catches the last keystroke, which keyTyped sees before the text
		// changes.
		tabs.addChangeListener(e -> updateCommand());
		getContentPane().add(tabs, BorderLayout.CENTER);
	}

	/**
	 * Places components in pairs along one grid row, each pair in the next two columns, a text
	 * component in the second slot stretching horizontally; three checkboxes fill columns 0, 1 and
	 * 2, the odd one alone. Then moves to column 0 of the next row.
	 */
	private void addNameValue(JPanel panel, GridBagConstraints gbc, JComponent... comps) {
		for (int i = 0; i < comps.length; i = i + 2) {
			gbc.weightx = 0.0;
			gbc.fill = GridBagConstraints.NONE;
			panel.add(comps[i], gbc);

			if (i + 1 < comps.length) {
				gbc.gridx = gbc.gridx + 1;
				if (comps[i + 1] instanceof JTextComponent) {
					gbc.weightx = 0.5;
					gbc.fill = GridBagConstraints.HORIZONTAL;
				}
				panel.add(comps[i + 1], gbc);
				gbc.gridx = gbc.gridx + 1;
			}

		}
		gbc.gridy++;
		gbc.gridx = 0;
	}

	/**
	 * A selected application wins over a selected workspace; the checkboxes follow in fixed order,
	 * each adding its flag only when ticked.
	 */
	public void updateCommand() {
		StringBuilder sb = new StringBuilder();
		sb.append("java -jar apex.jar -export -db ").append(url());
		sb.append(" -user ").append(username.getText()).append(" -password ").append(password.getText()).append(" ");
		if (applications.getSelectedItem() != null) {
			sb.append("-application ").append(((DBUtils.ResultMap) applications.getSelectedItem()).get("ID")).append(" ");
		} else if (workspaces.getSelectedItem() != null) {
			sb.append("-workspace ").append(((DBUtils.ResultMap) workspaces.getSelectedItem()).get("ID")).append(" ");
		}
		sb.append(expSavedReports);
		sb.append(instance);
		sb.append(skipExportDate);
		sb.append(split);
		sb.append(flat);
		sb.append(update);
		sb.append(nochecksum);
		sb.append(zip);
		if (command != null) {
			command.setText(sb.toString());
		}

	}

	/**
	 * Joined as "host:port:sid", the form DBUtils.connect appends to the thin prefix.
	 */
	private String url() {
		return hostname.getText() + ":" + port.getText() + ":" + sid.getText();
	}

	/**
	 * Builds a jar path under ORACLE_HOME and adds it to the system class loader by calling its
	 * addURL through reflection, which needs that loader to be a URLClassLoader.
	 */
	public void findJDBC() throws Exception {
		String oh = System.getenv("ORACLE_HOME");
		File file = new File(oh + File.separator + "/jdbc/lib/classes5.jar");
		URL url = file.toURI().toURL();

		URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
		Class urlClass = URLClassLoader.class;
		Method method = urlClass.getDeclaredMethod("addURL", new Class[] { URL.class });
		method.setAccessible(true);
		method.invoke(urlClassLoader, new Object[] { url });
	}

	public static void main(String[] args) {
		Exporter exp = new Exporter();
		final Toolkit tk = Toolkit.getDefaultToolkit();
		final Dimension screenSize = tk.getScreenSize();
		final int screenHeight = screenSize.height;
		final int screenWidth = screenSize.width;

		exp.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		exp.setSize(screenWidth / 2, screenHeight / 2);
		exp.setLocation(screenWidth / 4, screenHeight / 4);
		// pack resizes the frame to its preferred size, replacing the size set just above.
		exp.pack();
		exp.setVisible(true);
	}

}
