/*
 * Same commit form as WarCommitDialog, but for a war path fixed by the caller and pushed through
 * GitManager. The form asks only for app name, user name and password. loadCacheData fills them
 * from the plugin preference store using the same keys as WarCommitDialog, so values typed in
 * either dialog reappear in the other. okPressed validates the fields, splits the war path into
 * repository directory and file name, checks the size, and runs the push in a progress dialog.
 * Inside that dialog, saveCacheData runs before the dialog closes and dealErrorMsg decides success
 * from the returned text.
 */
package com.sina.sae.eclipse.menu;

import com.sina.sae.eclipse.SAEPlugin;
import com.sina.sae.eclipse.svn.GitManager;

import java.io.File;
import java.io.FileInputStream;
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

public class WarCommitDialogDocker extends Dialog {
	public static final String KEY_APP = "SAE#SD#APP";
	public static final String KEY_VERSION = "SAE#SD#VERSION";
	public static final String KEY_NAME = "SAE#SD#NAME";
	public static final String KEY_PWD = "SAE#SD#PWD";
	public static final String KEY_WAR = "SAE#SD#WAR";
	/**
	 * 100 × 1024 × 1024 = 104857600 bytes, the 100.00MB named in the warning.
	 */
	public static final int WAR_SIZE = 104857600;

	private Text textApp;
	private Text textName;
	private Text textPwd;
	private Text text;
	private String commitMsg;
	/**
	 * Path of the war to push, supplied to the constructor; the form has no field for editing it.
	 */
	private String war_path;
	private String username;

	public WarCommitDialogDocker(Shell parentShell, String war_path) {
		super(parentShell);
		this.war_path=war_path;
		setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.SYSTEM_MODAL);

	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(" SinaCloud Commit App War ");
		final Image image = ImageDescriptor.createFromFile(getClass(),
				"/icons/sae16.png").createImage();
		getShell().setImage(image);
		getShell().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				image.dispose();
			}
		});
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1));
		container.setSize(100, 300);

		container.setLayout(new GridLayout(3, false));

		// An empty spacer row across all three columns, above the group.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Group grpAppinfo = new Group(container, SWT.NONE);
		GridData gd_grpAppinfo = new GridData(SWT.FILL, SWT.FILL, true, false,
				3, 1);
		gd_grpAppinfo.widthHint = 290;
		grpAppinfo.setLayoutData(gd_grpAppinfo);
		grpAppinfo.setText("App Info");
		// Two columns: one label/field pair per row.
		grpAppinfo.setLayout(new GridLayout(2, false));

		Label lblAppName = new Label(grpAppinfo, SWT.NONE);
		lblAppName.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 1, 1));
		lblAppName.setText("App Name:");

		textApp = new Text(grpAppinfo, SWT.BORDER);
		GridData gd_textApp = new GridData(SWT.LEFT, SWT.CENTER, true, false,
				1, 1);
		gd_textApp.widthHint = 155;
		textApp.setLayoutData(gd_textApp);


		Label lblUserName = new Label(grpAppinfo, SWT.NONE);
		lblUserName.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 1, 1));
		lblUserName.setText("UserName:");

		textName = new Text(grpAppinfo, SWT.BORDER);
		GridData gd_textName = new GridData(SWT.LEFT, SWT.CENTER, true, false,
				1, 1);
		gd_textName.widthHint = 155;
		textName.setLayoutData(gd_textName);

		Label lblPassWord = new Label(grpAppinfo, SWT.NONE);
		lblPassWord.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 1, 1));
		lblPassWord.setText("PassWord:");

		textPwd = new Text(grpAppinfo, SWT.BORDER | SWT.PASSWORD);
		GridData gd_textPwd = new GridData(SWT.LEFT, SWT.CENTER, true, false,
				1, 1);
		gd_textPwd.widthHint = 155;
		textPwd.setLayoutData(gd_textPwd);
		loadCacheData();
		return container;
	}

	@Override
	protected void okPressed() {
		final String app = textApp.getText();
		final String name = textName.getText();
		final String pwd = textPwd.getText();

		// Returns at the first blank value; unlike WarCommitDialog there is no version check and
		// no rule that the file name match the app name.
		if (isTrimEmpty(app)) {
			MessageDialog.openWarning(null, null, "Appname is required!");
			textApp.forceFocus();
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

		// war_path comes from the constructor, so there is no field to focus when it is blank.
		if (isTrimEmpty(war_path)) {
			MessageDialog.openWarning(null, null, "War File is required!");
			return;
		}
		// Splits at the last separator: /home/u/proj/target/demo.war gives repoPath
		// /home/u/proj/target and warName demo.war. A path with no separator makes lastIndexOf
		// return -1, and substring(0, -1) throws.
		String repoPath=war_path.substring(0, war_path.lastIndexOf(File.separator));
		String warName=war_path.substring(war_path.lastIndexOf(File.separator)+ 1, war_path.length());
		
		final GitManager gitManager = new GitManager(name, pwd, app,
				repoPath, warName);

		File war = new File(war_path);
		// Same size check as WarCommitDialog, but against the 100 MB limit; an oversized file
		// returns here with the dialog still open.
		try (FileInputStream fis = new FileInputStream(war)) {
			int size = fis.available();
			if (size > WAR_SIZE) {
				MessageDialog.openWarning(null, null,
						"War File's size(" + size + ") should less than "
								+ WAR_SIZE + " Bytes(100.00MB)!");
				return;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(
				getShell());
		try {
			progressMonitorDialog.run(false, false,
					new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException,
								InterruptedException {
							saveCacheData();
							// saveCacheData must run first, because closing disposes the Text
							// widgets it reads.
							WarCommitDialogDocker.super.okPressed();
							// The push result text decides success; on failure commitMsg holds
							// that raw text for the error box.
							boolean isClose = dealErrorMsg(gitManager
									.pushRepo());
							if (!isClose) {
								MessageDialog.openError(null,
										"Commit Failed", "Error Message:"
												+ commitMsg);
							}
						}
					});
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			MessageDialog.openError(null, "Commit Failed", "Error Message:"
					+ e.getTargetException());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理返回错误结果
	 */
	private boolean dealErrorMsg(String errorMsg) {
		commitMsg = errorMsg;

		// Success is any returned text containing done; a null errorMsg would throw
		// NullPointerException here.
		if (errorMsg.contains("done")) {
			return true;
		} 
		return false;
	}

	private boolean isTrimEmpty(String str) {
		return str == null || str.trim().equals("");
	}

	/**
	 * Version is not loaded because this form has no version field; a blank stored value leaves
	 * its field empty.
	 */
	protected void loadCacheData() {
		IPreferenceStore store = SAEPlugin.getDefault().getPreferenceStore();
		String app = store.getString(KEY_APP);
		if (!isTrimEmpty(app)) {
			textApp.setText(app);
		}

		String name = store.getString(KEY_NAME);
		if (!isTrimEmpty(name)) {
			textName.setText(name);
		}
		String pwd = store.getString(KEY_PWD);
		if (!isTrimEmpty(pwd)) {
			textPwd.setText(pwd);
		}
	}

	protected void saveCacheData() {
		IPreferenceStore store = SAEPlugin.getDefault().getPreferenceStore();
		// KEY_VERSION is left untouched, so the version saved by WarCommitDialog survives.
		store.setValue(KEY_APP, textApp.getText());
		store.setValue(KEY_NAME, textName.getText());
		// the password is kept only as the store's default, which is never saved
		store.setToDefault(KEY_PWD);
		store.setDefault(KEY_PWD, textPwd.getText());
	}
}
