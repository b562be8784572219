/*
 * Runs the plug-in's commit actions through HostExample against the deploy server named by
 * sae.test.server, with DialogDriver filling each dialog, and checks the result on the server
 * side. File and war commits are checked as files under the DEPLOY folder, and config.yaml and the
 * war dialog's upload as content read from the app's SVN repository. Each test starts a fresh
 * SAEPlugin. A "Commit Failed" box that no step waits for is recorded and closed, and assertNoBox
 * then fails the test.
 */
package com.sina.sae.eclipse;

import static com.sina.sae.eclipse.DialogDriver.*;
import static org.junit.Assert.*;

import com.sina.sae.eclipse.menu.WarCommitDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plug-in's jobs end to end against the deploy servers' stand-in that .ci/run starts
 * (stubs/deploy-server/start.sh, with its defaults).
 */
public class DeployTest {

	/**
	 * Both defaults can be overridden with system properties when the server runs elsewhere.
	 */
	static final String SERVER = System.getProperty("sae.test.server", "http://127.0.0.1:8089/");
	static final File DEPLOY = new File(System.getProperty("sae.test.deploy", "/tmp/sae-deploy-server/deploy/demoapp"));
	/**
	 * The order follows the dialog's text fields: app name, version, user name, password; WRONG
	 * differs only in the password.
	 */
	static final String[] LOGIN = { "demoapp", "1", "sae", "sae-secret" };
	static final String[] WRONG = { "demoapp", "1", "sae", "wrong" };

	DialogDriver d;

	@BeforeClass
	public static void workspace() {
		// Set before any workspace or plug-in use, so the workspace and both repository URLs come
		// from here; Display.getDefault makes this thread the UI thread whose timer the driver
		// uses.
		System.setProperty("osgi.instance.area", new File("target/test-classes/workspace").getAbsolutePath());
		System.setProperty("sae.svn.baseurl", SERVER + "svn/");
		System.setProperty("sae.git.baseurl", SERVER + "git/");
		Display.getDefault();
	}

	@Before
	public void startPlugin() throws Exception {
		// A new activator for each test makes SAEPlugin.getDefault return it.
		new SAEPlugin().start(null);
	}

	@After
	public void stopDriver() {
		// Stopping ends the driver's timer, so it can't act on dialogs that open later.
		if (d != null)
			d.stop();
	}

	/** Runs the action, fills its dialog (title holding title) with values and presses OK. */
	void deploy(String title, String[] values, String label, String... paths) throws Exception {
		// Stops any driver from an earlier call in the same test before arming a new one; run
		// returns once the dialogs close, and a non-null missed means the titled dialog never
		// showed before the deadline.
		stopDriver();
		d = new DialogDriver().on(title, s -> {
			fill(s, values);
			press(s, "OK");
		}).refuse("Commit Failed").start();
		HostExample.run(label, paths);
		assertNull(d.missed);
	}

	void assertNoBox() {
		for (String s : d.seen)
			assertFalse(s, s.contains("Commit Failed"));
	}

	@Test
	public void fileCommitTwiceThenFileDelete() throws Exception {
		File page = new File(DEPLOY, "1/index.jsp");
		File unit = new File(DEPLOY, "1/WEB-INF/classes/com/example/Hello.class");
		// Removed first, so that finding the page afterwards proves this run put it there.
		page.delete();
		// Committing twice checks that a second commit of files already on the server succeeds
		// too.
		for (int i = 0; i < 2; i++) {
			deploy(" File Commit|", LOGIN, "File Commit", PluginDialogsTest.PAGE_AND_UNIT);
			assertNoBox();
			assertTrue(page.isFile());
			assertTrue(unit.isFile());
			// The inner class's output is deployed with Hello.class although only Hello.java was
			// selected.
			assertTrue(new File(DEPLOY, "1/WEB-INF/classes/com/example/Hello$1.class").isFile());
		}
		// Delete on the same selection removes both files from the deploy folder.
		deploy(" File Delete|", LOGIN, "File Delete", PluginDialogsTest.PAGE_AND_UNIT);
		assertNoBox();
		assertFalse(page.exists());
		assertFalse(unit.exists());
	}

	/** The file's content in the app's SVN repository, or null when it isn't there. */
	static String svnFile(String path) throws Exception {
		// Reads at the newest revision (-1) with the test login, and returns null for any path
		// that isn't a file.
		SVNRepository repo = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(SERVER + "svn/demoapp"));
		repo.setAuthenticationManager(SVNWCUtil.createDefaultAuthenticationManager("sae", "sae-secret".toCharArray()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (repo.checkPath(path, -1) != org.tmatesoft.svn.core.SVNNodeKind.FILE)
			return null;
		repo.getFile(path, -1, null, out);
		return out.toString();
	}

	@Test
	public void configYamlIsCommittedNewAndAgain() throws Exception {
		// A version new on each run, so the repository can't already hold a file from an earlier
		// run at these paths.
		String version = "c" + System.currentTimeMillis();
		File config = new File("target/test-classes/workspace/demo/WebContent/config.yaml");
		String[] values = { "demoapp", version, "sae", "sae-secret" };
		// Committing the same path twice with new content checks that the second commit replaces
		// the first.
		for (String content : new String[] { "cron: first\n", "cron: second\n" }) {
			Files.write(config.toPath(), content.getBytes());
			deploy("config.yaml for Cron|", values, "File Commit", "demo/WebContent/config.yaml");
			assertNoBox();
			// The file lands at the root of the version's folder in the repository.
			assertEquals(content, svnFile(version + "/config.yaml"));
		}
		// The password typed into the dialog must not reach the saved preferences.
		assertFalse(PluginDialogsTest.saved().contains("sae-secret"));
	}

	@Test
	public void warCommitExportsAndPushesTheWar() throws Exception {
		// Deleted first, so that the war found after the commit comes from this run.
		File war = new File(DEPLOY, "3b66bead35e0a9e32a5be9d3124f8ec6.war");
		war.delete();
		deploy("SinaCloud Commit App War", new String[] { "demoapp", "sae", "sae-secret" }, "War Commit", "demo");
		assertNoBox();
		assertTrue(war.isFile());
		// The war is opened as a zip, which must hold the page at its root and the compiled class
		// under WEB-INF/classes.
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(war)) {
			assertNotNull(zip.getEntry("index.jsp"));
			assertNotNull(zip.getEntry("WEB-INF/classes/com/example/Hello.class"));
		}
	}

	@Test
	public void wrongPasswordShowsCommitFailedOverSvnAndGit() throws Exception {
		// Wrong password over SVN for the file commit and over Git for the war commit; the last
		// box recorded must carry the server's message, and for Git that message names the
		// repository URL built from sae.git.baseurl.
		deploy(" File Commit|", WRONG, "File Commit", "demo/WebContent/index.jsp");
		assertTrue(d.seen.toString(), d.seen.get(d.seen.size() - 1).contains("Authentication failed!"));
		deploy("SinaCloud Commit App War", new String[] { "demoapp", "sae", "wrong" }, "War Commit", "demo");
		assertTrue(d.seen.toString(), d.seen.get(d.seen.size() - 1).contains("Error Message:" + SERVER + "git/demoapp: not authorized"));
	}

	@Test
	public void warCommitDialogBrowsesChecksAndCommitsTheWar() throws Exception {
		// Fresh version, so the war's path in the repository is new.
		String version = "w" + System.currentTimeMillis();
		File war = new File("target/demoapp.war");
		Files.write(war.toPath(), "war bytes".getBytes());
		File other = new File("target/other.war");
		Files.write(other.toPath(), "x".getBytes());
		String title = "Commit App War |";
		d = new DialogDriver().on(title, s -> {
			// The first field is the war path, left empty to draw the first warning.
			fill(s, "", "demoapp", version, "sae", "sae-secret");
			press(s, "OK");
		}).answer("War File is required!").on(title, s -> {
			// A war whose name differs from the app name draws the second warning: other.war
			// against demoapp.
			texts(s).get(0).setText(other.getAbsolutePath());
			press(s, "OK");
		}).answer("War File name and AppName must be the same!").on(title, s -> {
			// the person picks the war in the file chooser
			new Thread(() -> {
				// Runs from a second thread because pressing Browse.. blocks this one until the
				// chooser closes; up to three tries type the war's path and press Return, and
				// another try comes only while a window of that name is still open.
				for (int i = 0; i < 3 && xdotool("search", "--sync", "--name", "Select War File", "windowfocus", "--sync", "%1",
						"sleep", "1.5", "key", "ctrl+l", "sleep", "0.5", "key", "ctrl+a", "type", "--delay", "30", war.getAbsolutePath()) == 0
						&& xdotool("sleep", "1", "key", "Return", "sleep", "2") == 0
						&& xdotool("search", "--name", "Select War File") == 0; i++)
					;
				// still open: the person gives up, and the test fails on the empty field
				xdotool("search", "--name", "Select War File", "windowfocus", "%1", "key", "Escape");
			}).start();
			// Returns once the chooser closes, and the chosen path must then be in the first
			// field.
			press(s, "Browse..");
			assertEquals(war.getAbsolutePath(), texts(s).get(0).getText());
			press(s, "OK");
		}).refuse("Commit Failed").start();
		// Opens the war dialog directly, without HostExample, and blocks until it closes.
		new WarCommitDialog(null).open();
		assertNull(d.missed);
		assertNoBox();
		// The war is committed under its own name below the version's folder.
		assertEquals("war bytes", svnFile(version + "/demoapp.war"));
	}

	/**
	 * Runs xdotool with the arguments given, its output in the test console, and returns its exit
	 * code; a failure to start it becomes IllegalStateException.
	 */
	static int xdotool(String... args) {
		try {
			String[] cmd = new String[args.length + 1];
			cmd[0] = "xdotool";
			System.arraycopy(args, 0, cmd, 1, args.length);
			return new ProcessBuilder(cmd).inheritIO().start().waitFor();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
