package org.eclipse.core.internal.resources;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): the workspace is the folder that the setting osgi.instance.area names (the working folder
 * without it); projects are its subfolders and files their files. Markers live for the run.
 */
public class Workspace implements IWorkspace {

	static final List<Marker> MARKERS = new ArrayList<Marker>();

	public IWorkspaceRoot getRoot() {
		return new WorkspaceRoot(Path.ROOT);
	}

	static IPath location() {
		return new Path(System.getProperty("osgi.instance.area", System.getProperty("user.dir")));
	}
}
