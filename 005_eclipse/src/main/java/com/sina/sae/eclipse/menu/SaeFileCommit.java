/*
 * Menu action that turns the current workbench selection into SaeFile entries and opens a commit
 * dialog for them. selectionChanged keeps the latest structured selection. run picks a commit type
 * from the action's label, sorts the selection into compilation units and plain files, and maps
 * each to a WAR path through JDTUtil. It then hands the list to CronCommitDialog or SubmitDialog.
 */
package com.sina.sae.eclipse.menu;

import com.sina.sae.eclipse.svn.SaeFile;
import com.sina.sae.eclipse.util.JDTUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.internal.core.CompilationUnit;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class SaeFileCommit implements IObjectActionDelegate {
	private IStructuredSelection select;
	/**
	 * Commit type code given to each SaeFile; every run resets it from the action label.
	 */
	private String commitType;

	public SaeFileCommit() {
		this.commitType = "A";
	}

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	/**
	 * "File Commit" maps to "A" and "File Delete" to "D"; any other label maps to "CRON".
	 */
	public void run(IAction action) {
		if ("File Commit".equals(action.getText())) {
			this.commitType = "A";
		} else if ("File Delete".equals(action.getText())) {
			this.commitType = "D";
		} else {
			this.commitType = "CRON";
		}

		// With no selection, or an empty one, the action does nothing and shows no message.
		if (this.select != null && this.select.toArray() != null
				&& this.select.toArray().length > 0) {
			List<IJavaElement> jes = new ArrayList<IJavaElement>();
			List<IFile> reses = new ArrayList<IFile>();

			Object[] selection = this.select.toArray();
			for (Object o : selection) {
				// Selected items that are neither compilation units nor files are dropped without
				// notice.
				if (o instanceof CompilationUnit) {
					CompilationUnit unit = (CompilationUnit) o;
					jes.add(unit);
				} else if (o instanceof IFile) {
					reses.add((IFile) o);
				}
			}

			IResource[] generateds = null;
			try {
				// Compilation units are replaced by the resources JDTUtil reports for them, and
				// their full workspace paths go through classToWarPath; plain files use their
				// project-relative path with webToWarPath instead.
				generateds = JDTUtil.getGeneratedResources(false, true,
						jes.toArray(new IJavaElement[] {}));
			} catch (CoreException e) {
				ErrorDialog.openError(null, null, "Resources state anomaly!",
						e.getStatus());
				// After this error no commit dialog opens, even for plain files already collected.
				return;
			}

			List<SaeFile> files = new ArrayList<SaeFile>();
			for (IResource res : generateds) {
				String filePath = JDTUtil.classToWarPath(res.getFullPath()
						.toPortableString());

				SaeFile saeFile = new SaeFile(res.getName(), filePath,
						res.getName(), res.getLocation().toOSString(),
						this.commitType);
				files.add(saeFile);
			}

			for (IResource res : reses) {
				String filePath = JDTUtil.webToWarPath(res
						.getProjectRelativePath().toString());

				SaeFile saeFile = new SaeFile(res.getName(), filePath,
						res.getName(), res.getLocation().toOSString(),
						this.commitType);
				files.add(saeFile);
			}

			if (files.size() > 0) {
				// A lone config.yaml to commit is sent to the cron dialog; a delete of it goes to
				// SubmitDialog like any other file.
				if(files.size()==1 && files.get(0).getFileName().equals("config.yaml") && "A".equals(this.commitType)){
					System.out.println(files.get(0).getRealPath());
					CronCommitDialog commitDialog = new CronCommitDialog(null, files.get(0).getRealPath());
					commitDialog.open();
				}else{
					SubmitDialog dialog = new SubmitDialog(null, files,action.getText());
					dialog.open();
				}
			} else {
				// Reached when nothing usable is left after sorting and lookup.
				MessageDialog.openError(null, "Resource Error",
						"Please choose effective resources!");
			}
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Non-structured selections are ignored, so select keeps the previous structured
		// selection.
		if (selection instanceof IStructuredSelection) {
			this.select = (IStructuredSelection) selection;
		}
	}
}
