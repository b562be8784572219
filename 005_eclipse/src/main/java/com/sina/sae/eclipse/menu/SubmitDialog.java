/*
 * Shows a modal dialog in which the user reviews a list of SaeFile entries, fills in app, version,
 * user name and password, and commits the entries through SVNManager. The table shows the list
 * passed to the constructor. Selecting a row copies its operation and path into the Configuration
 * controls, and Edit or Remove write changes back into that same list through currentSaeFile. On
 * OK the four fields are checked, each entry's path gets the version as a prefix, the fields are
 * cached in the plugin preference store, the dialog closes and the commit runs under a progress
 * dialog. dealErrorMsg then turns the commit reply into a message for the user.
 */
package com.sina.sae.eclipse.menu;

import com.sina.sae.eclipse.SAEPlugin;
import com.sina.sae.eclipse.svn.SVNManager;
import com.sina.sae.eclipse.svn.SaeFile;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class SubmitDialog extends Dialog {

	/**
	 * Preference keys that loadCacheData and saveCacheData share, so that values typed in one run
	 * refill the fields in the next.
	 */
	public static final String KEY_APP = "SAE#SD#APP";

	public static final String KEY_VERSION = "SAE#SD#VERSION";

	public static final String KEY_NAME = "SAE#SD#NAME";

	public static final String KEY_PWD = "SAE#SD#PWD";

	/**
	 * Combo labels. The Edit handler and the label provider compare against these strings to map
	 * between the "A" and "D" process codes and the text shown.
	 */
	public static final String ADD = "Add";

	public static final String DELETE = "Delete";

	/**
	 * Absolute OS path of the workspace root, read once when the dialog is constructed and given
	 * to SVNManager as its base directory.
	 */
	private final String ws = ResourcesPlugin.getWorkspace().getRoot()
			.getLocation().toOSString();

	/**
	 * The caller's list is kept by reference, not copied. Edit, Remove and okPressed all change it
	 * in place, so the caller sees the updated entries and paths.
	 */
	private List<SaeFile> files;

	/**
	 * Shown as the shell title, with a leading space.
	 */
	private String commitType;

	/**
	 * The row most recently selected in the table. It stays null until the first selection, and
	 * Edit and Remove act on it.
	 */
	private SaeFile currentSaeFile;

	private Table table;

	private Text textApp;
	private Text textVersion;
	private Text textName;
	private Text textPwd;
	private Text cFilePath;
	private Combo combo;

	private TableViewer tableViewer;

	/**
	 * Holds the raw reply of manager.submit(). dealErrorMsg may then replace it with a friendlier
	 * message before it is shown.
	 */
	private String commitMsg;

	public SubmitDialog(Shell parentShell, List<SaeFile> files,
			String commitType) {
		super(parentShell);
		// SYSTEM_MODAL blocks input to other windows while the dialog is open. RESIZE lets the
		// table grow, since its GridData fills both directions.
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.SYSTEM_MODAL);
		this.files = files;
		this.commitType = commitType;
	}

	public static void main(String[] args) {
		System.out.println(0x4f0);
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 *            The parent composite.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(" "+commitType);
		// The image is created once per dialog and released by the dispose listener below, because
		// SWT images hold native resources that are not freed automatically.
		final Image image = ImageDescriptor.createFromFile(getClass(),
				"/icons/upload.png").createImage();
		getShell().setImage(image);
		getShell().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				image.dispose();
			}
		});

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1,
				1));
		container.setLayout(new GridLayout(1, false));
		container.setSize(100, 500);

		Group grpAppinfo = new Group(container, SWT.NONE);
		grpAppinfo.setText("App Info");
		// Four columns hold two label and text pairs per row: App Name and Version on the first
		// row, UserName and PassWord on the second.
		grpAppinfo.setLayout(new GridLayout(4, false));
		grpAppinfo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,
				1, 1));

		Label lblAppName = new Label(grpAppinfo, SWT.NONE);
		lblAppName.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 1, 1));
		lblAppName.setText("App Name:");

		textApp = new Text(grpAppinfo, SWT.BORDER);
		GridData gd_textApp = new GridData(SWT.LEFT, SWT.CENTER, true, false,
				1, 1);
		gd_textApp.widthHint = 155;
		textApp.setLayoutData(gd_textApp);

		Label lblVersion = new Label(grpAppinfo, SWT.NONE);
		lblVersion.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 1, 1));
		lblVersion.setText("Version:");

		textVersion = new Text(grpAppinfo, SWT.BORDER);
		GridData gd_textVersion = new GridData(SWT.LEFT, SWT.CENTER, true,
				false, 1, 1);
		gd_textVersion.widthHint = 155;
		textVersion.setLayoutData(gd_textVersion);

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

		// FULL_SELECTION selects the whole row. The listener below reads only the first selected
		// element.
		tableViewer = new TableViewer(container, SWT.BORDER
				| SWT.FULL_SELECTION);

		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent se) {
				StructuredSelection selection = (StructuredSelection) se
						.getSelection();
				List list = selection.toList();
				if (list != null && list.size() > 0) {
					currentSaeFile = (SaeFile) list.get(0);

					// Process "A" maps to combo index 0 (Add). Any other value maps to index 1
					// (Delete). This relies on the insertion order of the combo.add calls below.
					if (currentSaeFile.getProcess().equals("A")) {
						combo.select(0);
					} else {
						combo.select(1);
					}
					cFilePath.setText(currentSaeFile.getFilePath());
				}
			}
		});

		table = tableViewer.getTable();
		table.setHeaderVisible(true);

		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Column order here must match the columnIndex cases in TableLabelProvider.getColumnText:
		// 0 operation, 1 file name, 2 war path, 3 absolute path.
		TableViewerColumn columnOperation = new TableViewerColumn(
				tableViewer, SWT.NONE);
		TableColumn tblclmnOperation = columnOperation.getColumn();
		tblclmnOperation.setAlignment(SWT.CENTER);
		tblclmnOperation.setWidth(96);
		tblclmnOperation.setText("Operation");

		TableViewerColumn columnName = new TableViewerColumn(tableViewer,
				SWT.NONE);
		TableColumn tblclmnFileName = columnName.getColumn();
		tblclmnFileName.setWidth(139);
		tblclmnFileName.setText("FileName");

		TableViewerColumn columnWarPath = new TableViewerColumn(
				tableViewer, SWT.NONE);
		TableColumn tblclmnWarPath = columnWarPath.getColumn();
		tblclmnWarPath.setWidth(206);
		tblclmnWarPath.setText("War Path");

		TableViewerColumn columnAbsolutePath = new TableViewerColumn(
				tableViewer, SWT.NONE);

		TableColumn tblclmnAbsolutePath = columnAbsolutePath.getColumn();
		tblclmnAbsolutePath.setWidth(296);
		tblclmnAbsolutePath.setText("Absolute Path");

		Group grpCommitFile = new Group(container, SWT.NONE);
		GridData gd_grpCommitFile = new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1);
		gd_grpCommitFile.widthHint = 682;
		grpCommitFile.setLayoutData(gd_grpCommitFile);
		grpCommitFile.setText("Configuration");
		// In this four-column grid, row one is the Operation label, the combo and two empty labels
		// used as fillers. Row two is the War Path label, its text field, Edit and Remove.
		grpCommitFile.setLayout(new GridLayout(4, false));

		Label lblFilename = new Label(grpCommitFile, SWT.NONE);
		GridData gd_lblFilename = new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1);
		gd_lblFilename.widthHint = 73;
		lblFilename.setLayoutData(gd_lblFilename);
		lblFilename.setText("Operation:");

		combo = new Combo(grpCommitFile, SWT.READ_ONLY);
		combo.setEnabled(true);
		GridData gd_combo = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1,
				1);
		gd_combo.widthHint = 91;
		combo.setLayoutData(gd_combo);
		new Label(grpCommitFile, SWT.NONE);
		// READ_ONLY means combo text can only be "Add", "Delete" or empty. It is empty after
		// Remove resets the selection to -1.
		combo.add(ADD, 0);
		combo.add(DELETE, 1);

		new Label(grpCommitFile, SWT.NONE);

		Label lblFilepath = new Label(grpCommitFile, SWT.NONE);
		lblFilepath.setText("War Path:");

		cFilePath = new Text(grpCommitFile, SWT.BORDER);

		GridData gd_cFilePath = new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1);
		gd_cFilePath.widthHint = 347;
		cFilePath.setLayoutData(gd_cFilePath);

		Button btnEdit = new Button(grpCommitFile, SWT.NONE);
		btnEdit.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				// Relies on currentSaeFile, which only the table selection listener sets. With no
				// row selected yet there is nothing to edit.
				if (currentSaeFile == null) {
					return;
				}
				String filePath = currentSaeFile.getFilePath();
				String operation = currentSaeFile.getProcess();
				String changeFilePath = cFilePath.getText();
				// Any combo text other than "Add" becomes "D", including the empty text left after
				// Remove.
				String changeOperation = combo.getText().equals(ADD) ? "A"
						: "D";

				if (filePath.equals(changeFilePath)
						&& operation.equals(changeOperation)) {
					// nothing changed
					return;
				} else {
					// Finds the selected entry in the list and writes the new path and process
					// into it, then puts it back at the same index so the table order is
					// unchanged. For example, an entry "/a.jsp" with "A" at index 2, edited to
					// "/b.jsp" with Delete, stays at index 2 as "/b.jsp" with "D".
					for (int i = 0; i < files.size(); i++) {
						SaeFile tmp = files.get(i);
						if (tmp.equals(currentSaeFile)) {
							// here to update
							currentSaeFile.setFilePath(changeFilePath);
							currentSaeFile.setProcess(changeOperation);
							files.remove(tmp);
							files.add(i, currentSaeFile);
						}
					}
				}

				// update when text changing.
				currentSaeFile.setFilePath(cFilePath.getText());
				if (ADD.equals(combo.getText())) {
					currentSaeFile.setProcess("A");
				}

				// Setting the input again and refreshing makes the viewer re-read the list and
				// relabel every row with the new values.
				tableViewer.setInput(files);
				tableViewer.refresh();
			}
		});
		GridData gd_btnEdit = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1);
		gd_btnEdit.widthHint = 80;
		btnEdit.setLayoutData(gd_btnEdit);
		btnEdit.setText("Edit");

		Button btnRemove = new Button(grpCommitFile, SWT.NONE);
		btnRemove.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				String changeFilePath = cFilePath.getText();
				String changeOperation = combo.getText().equals(ADD) ? "A"
						: "D";

				// changeOperation is always "A" or "D" at this point, so in effect only a
				// non-empty War Path text lets the removal go ahead.
				if (changeFilePath != null && !"".equals(changeFilePath)
						&& changeOperation != null
						&& !"".equals(changeOperation)) {

					for (int i = 0; i < files.size(); i++) {
						SaeFile tmp = files.get(i);
						if (tmp.equals(currentSaeFile)) {
							// here to delete
							files.remove(tmp);
						}
					}
					// reset
					cFilePath.setText("");
					// Clearing the path and combo keeps a second click from removing anything
					// unless a row is selected again, since the guard above needs a non-empty
					// path.
					combo.select(-1);
					tableViewer.setInput(files);
				}

			}
		});
		GridData gd_btnRemove = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1);
		gd_btnRemove.widthHint = 80;
		btnRemove.setLayoutData(gd_btnRemove);
		btnRemove.setText("Remove");

		// The content provider and label provider must be set before setInput, because the viewer
		// uses them to build the rows as soon as input arrives.
		tableViewer.setContentProvider(new TableContentProvider());
		tableViewer.setLabelProvider(new TableLabelProvider());
		tableViewer.setInput(files);

		// Load the cached data.
		loadCacheData();

		return container;

	}

	@Override
	protected void okPressed() {
		String app = textApp.getText();
		String version = textVersion.getText();
		String name = textName.getText();
		String pwd = textPwd.getText();

		// The fields are checked in screen order. Only the first blank or whitespace-only one is
		// reported and focused, and the dialog stays open.
		if(isTrimEmpty(app)){
			MessageDialog.openWarning(null, null, "Appname is required!");
			textApp.forceFocus();
			return;
		}
		
		if(isTrimEmpty(version)){
			MessageDialog.openWarning(null, null, "Version is required!");
			textVersion.forceFocus();
			return;
		}
		
		if(isTrimEmpty(name)){
			MessageDialog.openWarning(null, null, "UserName is required!");
			textName.forceFocus();
			return;
		}
		
		if(isTrimEmpty(pwd)){
			MessageDialog.openWarning(null, null, "Password is required!");
			textPwd.forceFocus();
			return;
		}

		// ws plus a separator gives the workspace root with a trailing separator as the base for
		// the manager.
		final SVNManager manager = new SVNManager(app,  version, name, pwd, ws
				+ File.separator , null);

		for (SaeFile file : files) {
			// Adds the version to the front of each entry's path by plain concatenation. For
			// example, version "2" and path "/index.jsp" give "2/index.jsp". The entries in the
			// caller's list are changed as well.
			file.setFilePath(version + file.getFilePath());
			manager.addSaeFile(file);
		}

		ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(
				getShell());
		try {
			// With fork set to false the runnable runs on the UI thread, and with cancelable set
			// to false the user cannot stop it. The order inside matters: saveCacheData reads the
			// text widgets, so it must run before super.okPressed closes the dialog and disposes
			// them.
			progressMonitorDialog.run(false, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					saveCacheData();
					SubmitDialog.super.okPressed();
					commitMsg = manager.submit();
					// Verify the commit status.
					if (!dealErrorMsg(commitMsg)) {
						MessageDialog.openError(null, "Commit Failed",
								"Error Message:" + commitMsg);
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
	 * Error phrases are checked before "done", so a reply containing both counts as a failure. For
	 * example, "Authentication required ... done" returns false with the authentication message.
	 * Only a reply containing "done" and none of the three phrases returns true. Any other text
	 * returns false and keeps the raw reply as the message.
	 */
	private boolean dealErrorMsg(String errorMsg) {
		commitMsg = errorMsg;
		if (errorMsg.contains("Authentication required")) {
			commitMsg = "Authentication failed! Please check your security mail,security password and appname is correct.";
			return false;
		}
		if (errorMsg.contains("svn: E175002: unknown host")) {
			commitMsg = "Network anomaly! Please check your network connection.";
			return false;
		}
		// svn: The version you are trying to update doesn't exist
		if (errorMsg
				.contains("The version you are trying to update doesn't exist")) {
			commitMsg = "The version you are trying to update doesn't exist!";
			return false;
		}
		if (errorMsg.contains("done")) {
			return true;
		}
		return false;
	}

	/**
	 * True for null, an empty string, or only whitespace. For example, "  " trims to "" and
	 * returns true.
	 */
	private boolean isTrimEmpty(String str) {
		if (str == null || str.trim().equals("")) {
			return true;
		}
		return false;
	}

	protected void loadCacheData() {
		// getString returns an empty string for a key never set, so the blank checks leave fields
		// empty on first use. The password read falls back to the default that saveCacheData set.
		IPreferenceStore store = SAEPlugin.getDefault().getPreferenceStore();
		// App
		String app = store.getString(KEY_APP);
		if (!isTrimEmpty(app)) {
			textApp.setText(app);
		}
		// Version
		String version = store.getString(KEY_VERSION);
		if (!isTrimEmpty(version)) {
			textVersion.setText(version);
		}
		// Name
		String name = store.getString(KEY_NAME);
		if (!isTrimEmpty(name)) {
			textName.setText(name);
		}
		// Pwd
		String pwd = store.getString(KEY_PWD);
		if (!isTrimEmpty(pwd)) {
			textPwd.setText(pwd);
		}
	}

	/**
	 * Writes the four fields as they are. The password is kept only as the store's default, which
	 * is never saved with the preferences. This is only called after okPressed has found them
	 * non-blank.
	 */
	protected void saveCacheData() {
		IPreferenceStore store = SAEPlugin.getDefault().getPreferenceStore();
		// App
		store.setValue(KEY_APP, textApp.getText());
		// Version
		store.setValue(KEY_VERSION, textVersion.getText());
		// Name
		store.setValue(KEY_NAME, textName.getText());
		// Pwd, dropping a password saved before
		store.setToDefault(KEY_PWD);
		store.setDefault(KEY_PWD, textPwd.getText());
	}

	/**
	 * Supplies rows from a List input by copying it to an array. Any other input yields null.
	 */
	private final class TableContentProvider implements
			IStructuredContentProvider {
		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof List) {
				List<SaeFile> list = (List<SaeFile>) inputElement;
				return list.toArray();
			}
			return null;
		}
	}

	/**
	 * Gives text only, with no images, and no label property ever triggers an update.
	 */
	private final class TableLabelProvider implements ITableLabelProvider {

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof SaeFile) {
				SaeFile file = (SaeFile) element;
				switch (columnIndex) {
				case 0:
					// The process is shown with the same rule as the selection listener: "A" shows
					// as Add and any other value as Delete.
					return file.getProcess().equals("A") ? ADD : DELETE;
				case 1:
					return file.getFileName();
				case 2:
					return file.getFilePath();
				case 3:
					return file.getRealPath();
				}
			}
			// Returned for elements that are not SaeFile and for column indexes outside 0 to 3.
			return null;
		}
	}

}
