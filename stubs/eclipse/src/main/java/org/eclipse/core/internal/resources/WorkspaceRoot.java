package org.eclipse.core.internal.resources;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): the workspace root.
 */
public class WorkspaceRoot extends Resource implements IWorkspaceRoot {

	WorkspaceRoot(IPath path) {
		super(path);
	}

	public IProject getProject(String name) {
		return new Project(path.append(name));
	}

	protected String typeString() {
		return "R";
	}
}
