package com.sina.sae.eclipse;

import com.sina.sae.eclipse.menu.SaeFileCommit;
import com.sina.sae.eclipse.menu.SaeWarCommit;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IObjectActionDelegate;

/**
 * 005_eclipse's host example: plays the IDE's part and no more. It starts SAEPlugin, makes the
 * selection from paths in the stand-in workspace (the setting osgi.instance.area), makes the
 * action with its label, and calls selectionChanged and run, so that the plug-in's dialogs open
 * for a person to fill.
 *
 * Arguments: the label ("File Commit", "File Delete" or "War Commit"), then workspace paths such
 * as demo/WebContent/index.jsp, demo/src/com/example/Hello.java, or demo for a project.
 */
public class HostExample {

	/**
	 * args[0] is the label and the rest are paths; at least the label is needed.
	 */
	public static void main(String[] args) throws Exception {
		Display display = Display.getDefault();
		// Started before any action, so the dialogs find the plug-in's preference store.
		new SAEPlugin().start(null);
		String[] paths = new String[args.length - 1];
		System.arraycopy(args, 1, paths, 0, paths.length);
		run(args[0], paths);
		display.dispose();
	}

	/**
	 * Runs the action with this label on the selected workspace paths, as the IDE's menu does;
	 * returns when its dialogs have closed.
	 */
	public static void run(String label, String... paths) throws Exception {
		List<Object> selected = new ArrayList<Object>();
		for (String p : paths) {
			Path path = new Path(p);
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(path.segment(0));
			// A path of one segment selects the project itself.
			if (path.segmentCount() == 1) {
				selected.add(project);
				continue;
			}
			// the IDE keeps class files built as sources change
			project.build(IncrementalProjectBuilder.FULL_BUILD, null);
			IFile file = project.getFile(path.removeFirstSegments(1).toString());
			// A .java file becomes its compilation unit; JavaCore.create gives null for other
			// files such as index.jsp, which stay IFiles.
			IJavaElement unit = JavaCore.create(file);
			selected.add(unit != null ? unit : file);
		}
		// An empty anonymous subclass, since Action is abstract; only its label matters.
		IAction action = new Action(label) {
		};
		// Any label other than "War Commit" goes to SaeFileCommit, so File Commit and File Delete
		// share one delegate.
		IObjectActionDelegate delegate = "War Commit".equals(label) ? new SaeWarCommit() : new SaeFileCommit();
		delegate.setActivePart(action, null);
		delegate.selectionChanged(action, new StructuredSelection(selected));
		delegate.run(action);
	}
}
