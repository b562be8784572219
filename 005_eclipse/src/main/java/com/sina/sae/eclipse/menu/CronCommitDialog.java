/*
 * Collects the app name, version, user name and password needed to commit one cron configuration
 * file, whose local path is passed in, and then commits it through SVNManager. createDialogArea
 * builds the form and fills it from the plugin preference store via loadCacheData. okPressed
 * checks the four fields and, inside a progress dialog, saves them back with saveCacheData, closes
 * the dialog and runs the commit. dealErrorMsg turns the commit's result string into a message
 * kept in commitMsg, which an error box shows when the commit does not come back clean.
 */
package com.sina.sae.eclipse.menu;

import com.sina.sae.eclipse.SAEPlugin;
import com.sina.sae.eclipse.svn.SVNManager;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CronCommitDialog extends Dialog {

	/**
	 * Preference-store keys for cached form values; loadCacheData and saveCacheData use the app,
	 * version, name and password keys.
	 */
	public static final String KEY_APP = "SAE#SD#APP";
	public static final String KEY_VERSION = "SAE#SD#VERSION";
	public static final String KEY_NAME = "SAE#SD#NAME";
	public static final String KEY_PWD = "SAE#SD#PWD";
	public static final String KEY_WAR = "SAE#SD#WAR";
	public static final int WAR_SIZE = 20971520;
	
	private Text textApp;
	private Text textVersion;
	private Text textName;
	private Text textPwd;
	/**
	 * Set by dealErrorMsg and read by the error box in okPressed, so it holds the message of the
	 * latest commit only.
	 */
	private String commitMsg;
	/**
	 * Local path of the file to commit, handed unchanged to SVNManager.
	 */
	private String filePath;

	public CronCommitDialog(Shell parentShell,String filePath) {
		super(parentShell);
		// Title bar with a close box and no resize border; SYSTEM_MODAL asks the platform to block
		// other windows while the dialog is open.
		setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.SYSTEM_MODAL);
		this.filePath = filePath;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(" Sina App Engine Commit config.yaml for Cron");
		// A new Image is created on every open and is disposed with the shell.
		final Image image = ImageDescriptor.createFromFile(getClass(), "/icons/sae16.png").createImage();
		getShell().setImage(image);
		getShell().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				image.dispose();
			}
		});
		Composite left = new Composite(parent, SWT.NONE);
		left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		left.setSize(100, 500);
		GridLayout gl_left = new GridLayout(1, false);
		gl_left.marginHeight = 3;
		left.setLayout(gl_left);

		@SuppressWarnings("unused")
		Label lblNil = new Label(left, SWT.NONE);

		Group grpAppinfo = new Group(left, SWT.NONE);
		GridData gd_grpAppinfo = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_grpAppinfo.widthHint = 490;
		grpAppinfo.setLayoutData(gd_grpAppinfo);
		grpAppinfo.setText("App Info");
		// Four columns place the label/text pairs two to a row: App Name and Version, then
		// UserName and PassWord.
		grpAppinfo.setLayout(new GridLayout(4, false));

		Label lblAppName = new Label(grpAppinfo, SWT.NONE);
		lblAppName.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblAppName.setText("App Name:");

		textApp = new Text(grpAppinfo, SWT.BORDER);
		GridData gd_textApp = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_textApp.widthHint = 155;
		textApp.setLayoutData(gd_textApp);

		Label lblVersion = new Label(grpAppinfo, SWT.NONE);
		lblVersion.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblVersion.setText("Version:");

		textVersion = new Text(grpAppinfo, SWT.BORDER);
		GridData gd_textVersion = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_textVersion.widthHint = 155;
		textVersion.setLayoutData(gd_textVersion);

		Label lblUserName = new Label(grpAppinfo, SWT.NONE);
		lblUserName.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblUserName.setText("UserName:");

		textName = new Text(grpAppinfo, SWT.BORDER);
		GridData gd_textName = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_textName.widthHint = 155;
		textName.setLayoutData(gd_textName);

		Label lblPassWord = new Label(grpAppinfo, SWT.NONE);
		lblPassWord.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblPassWord.setText("PassWord:");

		textPwd = new Text(grpAppinfo, SWT.BORDER | SWT.PASSWORD);
		GridData gd_textPwd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_textPwd.widthHint = 155;
		textPwd.setLayoutData(gd_textPwd);
		// Must run after all four Text fields exist, because loadCacheData writes into them.
		loadCacheData();

		return left;
	}

	@Override
	protected void okPressed() {
		String app = textApp.getText();
		String version = textVersion.getText();
		String name = textName.getText();
		String pwd = textPwd.getText();

		// Fields are checked in form order. The first one that is null or whitespace only gets a
		// warning and focus, and the return keeps the dialog open.
		if (isTrimEmpty(app)) {
			MessageDialog.openWarning(null, null, "Appname is required!");
			textApp.forceFocus();
			return;
		}

		if (isTrimEmpty(version)) {
			MessageDialog.openWarning(null, null, "Version is required!");
			textVersion.forceFocus();
			return;
		}

		if (isTrimEmpty(name)) {
			MessageDialog.openWarning(null, null, "UserName is required!");
			textName.forceFocus();
			return;
		}

		if (isTrimEmpty(pwd)) {
			MessageDialog.openWarning(null, null, "Password is required!");
			textPwd.forceFocus();
			return;
		}
		
		// The manager gets the raw, untrimmed field values before the dialog closes, so the commit
		// never needs the widgets.
		final SVNManager manager = new SVNManager(app, version, name, pwd,
				null, filePath);
		final ProgressMonitorDialog dialog = new ProgressMonitorDialog(
				getShell());
		try {
			// fork=false runs the runnable in the UI thread, which lets it read widgets and open
			// message boxes directly; cancelable=false gives no cancel button.
			dialog.run(false, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					// Saving must come before super.okPressed, which closes the dialog and
					// disposes the Text widgets that saveCacheData reads.
					saveCacheData();
					CronCommitDialog.super.okPressed();
					if (!dealErrorMsg(manager.commitSingleFile())) {
						MessageDialog.openError(null, "Commit Failed",
								"Error Message:" + commitMsg);
					}
				}
			});
		} catch (InvocationTargetException e) {
			// Errors thrown inside the runnable, including those from the commit, arrive wrapped
			// here; the box shows the wrapped exception.
			e.printStackTrace();
			MessageDialog.openError(null, "Commit Failed", "Error Message:" + e.getTargetException());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Three known substrings swap the result for a friendlier message and fail; for example "svn:
	 * E175002: unknown host x" becomes the network message. Otherwise only an empty string counts
	 * as success, and any other text fails and is shown as it is.
	 */
	private boolean dealErrorMsg(String errorMsg) {
		commitMsg = errorMsg;
		if (errorMsg.contains("Authentication required")) {
			commitMsg = "Authentication failed! Please check your security mail,security password and appname is correct.";
			return false;
		} else if (errorMsg.contains("svn: E175002: unknown host")) {
			commitMsg = "Network anomaly! Please check your network connection.";
			return false;
		} else if(errorMsg.contains("The version you are trying to update doesn't exist")){
			commitMsg = "The version you are trying to update doesn't exist!";
			return false;
		}
		return errorMsg.equals("");
	}

	/**
	 * True for null or whitespace only: "  " counts as empty, but " a " does not.
	 */
	private boolean isTrimEmpty(String str) {
		return str == null || str.trim().equals("");
	}

	/**
	 * Non-blank cached values overwrite the text fields; getString gives an empty string for a key
	 * never set, and that is skipped. The password is found only while the default that
	 * saveCacheData set is still in memory.
	 */
	protected void loadCacheData() {
		IPreferenceStore store = SAEPlugin.getDefault().getPreferenceStore();
		
		String app = store.getString(KEY_APP);
		if (!isTrimEmpty(app)) {
			this.textApp.setText(app);
		}

		String version = store.getString(KEY_VERSION);
		if (!isTrimEmpty(version)) {
			this.textVersion.setText(version);
		}

		String name = store.getString(KEY_NAME);
		if (!isTrimEmpty(name)) {
			this.textName.setText(name);
		}

		String pwd = store.getString(KEY_PWD);
		if (!isTrimEmpty(pwd)) {
			this.textPwd.setText(pwd);
		}

	}

	protected void saveCacheData() {
		IPreferenceStore store = SAEPlugin.getDefault().getPreferenceStore();
		
		// Values are stored untrimmed, exactly as typed.
		store.setValue(KEY_APP, this.textApp.getText());
		store.setValue(KEY_VERSION, this.textVersion.getText());
		store.setValue(KEY_NAME, this.textName.getText());
		// The password is kept only as the store's default, which is never saved with the
		// preferences; setToDefault drops a password saved before.
		store.setToDefault(KEY_PWD);
		store.setDefault(KEY_PWD, this.textPwd.getText());

	}
}
