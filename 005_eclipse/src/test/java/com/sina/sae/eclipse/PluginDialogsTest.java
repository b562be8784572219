/*
 * Drives the plug-in's dialogs with DialogDriver against a workspace whose repository URLs point
 * at a port where nothing answers. Any commit therefore ends in "Commit Failed", and the tests
 * check what the dialogs list, warn about and cache. Each test starts a fresh SAEPlugin. rows
 * reads the first table as "operation name path" strings, select fires that table's selection
 * listener as a click would, and saved reads the preferences as written to disk.
 */
package com.sina.sae.eclipse;

import static com.sina.sae.eclipse.DialogDriver.*;
import static org.junit.Assert.*;

import com.sina.sae.eclipse.menu.SubmitDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PluginDialogsTest {

	/**
	 * DialogDriver.text puts a '|' right after the shell's title, so this matches a title ending
	 * in " File Commit".
	 */
	static final String SUBMIT = " File Commit|";
	static final String[] PAGE_AND_UNIT = { "demo/WebContent/index.jsp", "demo/src/com/example/Hello.java" };

	@BeforeClass
	public static void workspace() {
		System.setProperty("osgi.instance.area", new File("target/test-classes/workspace").getAbsolutePath());
		// a closed port of this machine, never the addresses the code names
		System.setProperty("sae.svn.baseurl", "https://127.0.0.1:9/");
		System.setProperty("sae.git.baseurl", "https://127.0.0.1:9/");
		Display.getDefault();
	}

	@Before
	public void startPlugin() throws Exception {
		new SAEPlugin().start(null);
	}

	/** The plug-in's preferences as they are written to disk. */
	static String saved() throws Exception {
		// The cast is there because save(OutputStream, String) belongs to PreferenceStore and not
		// to IPreferenceStore.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((PreferenceStore) SAEPlugin.getDefault().getPreferenceStore()).save(out, null);
		return out.toString();
	}

	static List<String> rows(Shell s) {
		List<String> rows = new ArrayList<String>();
		// Three columns: the operation, the file name and the path in the war.
		for (TableItem item : all(s, Table.class).get(0).getItems())
			rows.add(item.getText(0) + " " + item.getText(1) + " " + item.getText(2));
		return rows;
	}

	static void select(Shell s, int row) {
		Table table = all(s, Table.class).get(0);
		// setSelection sends no event, so the listener is notified by hand, with the row's item in
		// e.item as a click would give it.
		table.setSelection(row);
		Event e = new Event();
		e.item = table.getItem(row);
		table.notifyListeners(SWT.Selection, e);
	}

	@Test
	public void fileCommitMapsClassOutputsAndWebFiles() throws Exception {
		List<String> rows = new ArrayList<String>();
		DialogDriver d = new DialogDriver().on(SUBMIT, s -> {
			rows.addAll(rows(s));
			press(s, "Cancel");
		}).start();
		HostExample.run("File Commit", PAGE_AND_UNIT);
		assertNull(d.missed);
		// Sorted, because the table's order isn't checked; Hello.java gives Hello.class and
		// Hello$1.class under WEB-INF/classes by package, and index.jsp goes from WebContent to
		// the war's root.
		assertEquals(Arrays.asList("Add Hello$1.class /WEB-INF/classes/com/example/Hello$1.class",
				"Add Hello.class /WEB-INF/classes/com/example/Hello.class", "Add index.jsp /index.jsp"),
				new ArrayList<String>(new java.util.TreeSet<String>(rows)));
	}

	@Test
	public void fileDeleteListsEveryRowAsDelete() throws Exception {
		List<String> rows = new ArrayList<String>();
		DialogDriver d = new DialogDriver().on(" File Delete|", s -> {
			rows.addAll(rows(s));
			press(s, "Cancel");
		}).start();
		// a lone config.yaml to delete is a row like any other, not the cron dialog's upload
		HostExample.run("File Delete", "demo/WebContent/config.yaml");
		assertNull(d.missed);
		// File Delete lists its one row with the Delete operation.
		assertEquals(Arrays.asList("Delete config.yaml /config.yaml"), rows);
	}

	@Test
	public void unitWithErrorMarkerStopsWithErrorBox() throws Exception {
		File marked = new File("target/test-classes/workspace/demo/src/com/example/Marked.java");
		// A selected unit carrying an error marker must stop the commit with the "Resources state
		// anomaly!" box.
		Files.write(marked.toPath(), "package com.example;\nclass Marked {}\n".getBytes());
		IMarker m = ResourcesPlugin.getWorkspace().getRoot().getProject("demo").getFile("src/com/example/Marked.java")
				.createMarker(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER);
		m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		DialogDriver d = new DialogDriver().answer("Resources state anomaly!").start();
		HostExample.run("File Commit", "demo/WebContent/index.jsp", "demo/src/com/example/Marked.java");
		assertNull(d.missed);
		// The submit dialog never opened.
		for (String seen : d.seen)
			assertFalse(seen.contains(SUBMIT));
	}

	@Test
	public void editAndRemoveChangeTheList() throws Exception {
		List<String> rows = new ArrayList<String>();
		DialogDriver d = new DialogDriver().on(SUBMIT, s -> {
			// no row chosen yet: nothing to edit
			press(s, "Edit");
			// Row 2 is taken to be index.jsp; the fifth field takes its new path, and the combo's
			// second entry turns Add into Delete before Edit writes both back.
			select(s, 2);
			texts(s).get(4).setText("/pages/index.jsp");
			all(s, Combo.class).get(0).select(1);
			press(s, "Edit");
			select(s, 0);
			// Removing the first row leaves two, with the edited row second.
			press(s, "Remove");
			rows.addAll(rows(s));
			press(s, "Cancel");
		}).start();
		HostExample.run("File Commit", PAGE_AND_UNIT);
		assertNull(d.missed);
		assertEquals(2, rows.size());
		assertEquals("Delete index.jsp /pages/index.jsp", rows.get(1));
	}

	@Test
	public void okWarnsForEachEmptyFieldInOrderThenCachesAndReportsFailure() throws Exception {
		DialogDriver d = new DialogDriver();
		String[] values = { "demoapp", "1", "user@example.com", "secret" };
		String[] warnings = { "Appname is required!", "Version is required!", "UserName is required!", "Password is required!" };
		// Run i fills only the first i fields, so each OK draws the warning for the first empty
		// field, from Appname with none filled to Password with three.
		for (int i = 0; i < 4; i++) {
			final int filled = i;
			d.on(SUBMIT, s -> {
				fill(s, Arrays.copyOf(values, filled));
				press(s, "OK");
			}).answer(warnings[i]);
		}
		// With every field filled the commit is tried and fails on the unreachable server.
		d.on(SUBMIT, s -> {
			fill(s, values);
			press(s, "OK");
		}).answer("Commit Failed").start();
		HostExample.run("File Commit", PAGE_AND_UNIT);
		assertNull(d.missed);
		assertTrue(d.seen.get(d.seen.size() - 1).contains("Error Message:"));
		// After the failed commit the app name is cached on disk and the password isn't.
		assertTrue(saved().contains("demoapp"));
		assertFalse(saved().contains("secret"));

		List<String> shown = new ArrayList<String>();
		// A second run of the same action opens with all four values of the first run in its
		// fields, the password included.
		d = new DialogDriver().on(SUBMIT, s -> {
			for (int i = 0; i < 4; i++)
				shown.add(texts(s).get(i).getText());
			press(s, "Cancel");
		}).start();
		HostExample.run("File Commit", PAGE_AND_UNIT);
		assertEquals(Arrays.asList(values), shown);
	}

	@Test
	public void cronAndDockerDialogsOpenWithCachedValuesAndRefuseEmptyFields() throws Exception {
		IPreferenceStore store = SAEPlugin.getDefault().getPreferenceStore();
		// Seeds the cache through the same keys the dialogs read.
		store.setValue(SubmitDialog.KEY_APP, "cached");
		store.setValue(SubmitDialog.KEY_VERSION, "2");
		store.setValue(SubmitDialog.KEY_NAME, "name");
		store.setValue(SubmitDialog.KEY_PWD, "pwd");
		List<String> shown = new ArrayList<String>();
		DialogDriver d = new DialogDriver().on("config.yaml for Cron|", s -> {
			for (int i = 0; i < 4; i++)
				shown.add(texts(s).get(i).getText());
			// A field holding only a space counts as empty and draws "UserName is required!".
			texts(s).get(2).setText(" ");
			press(s, "OK");
		}).answer("UserName is required!").on("config.yaml for Cron|", s -> press(s, "Cancel"));
		d.on("SinaCloud Commit App War", s -> {
			// The war dialog has three fields, app name, user name and password, with no version.
			for (int i = 0; i < 3; i++)
				shown.add(texts(s).get(i).getText());
			texts(s).get(0).setText("");
			press(s, "OK");
		}).answer("Appname is required!").on("SinaCloud Commit App War", s -> press(s, "Cancel")).start();
		// A lone config.yaml under File Commit opens the Cron dialog instead of the submit list.
		HostExample.run("File Commit", "demo/WebContent/config.yaml");
		HostExample.run("War Commit", "demo");
		assertNull(d.missed);
		assertEquals(Arrays.asList("cached", "2", "name", "pwd", "cached", "name", "pwd"), shown);
	}
}
