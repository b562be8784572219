package org.eclipse.jdt.internal.core;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IJavaElement;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 * Made by JavaCore.create(IFile) for a .java file.
 */
public class CompilationUnit implements IJavaElement {

	private final IFile file;

	private CompilationUnit(IFile file) {
		this.file = file;
	}

	public IResource getResource() {
		return file;
	}
}
