package org.eclipse.core.internal.resources;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): a file.
 */
public class File extends Resource implements IFile {

	File(IPath path) {
		super(path);
	}

	protected String typeString() {
		return "L";
	}
}
