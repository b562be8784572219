package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 */
public interface IProject extends IResource {

	void build(int kind, IProgressMonitor monitor) throws CoreException;

	IFile getFile(String name);
}
