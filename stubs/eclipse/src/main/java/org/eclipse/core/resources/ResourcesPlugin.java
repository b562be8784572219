package org.eclipse.core.resources;

import org.eclipse.core.internal.resources.Workspace;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 */
public final class ResourcesPlugin {

	private static final IWorkspace WORKSPACE = new Workspace();

	public static IWorkspace getWorkspace() {
		return WORKSPACE;
	}
}
