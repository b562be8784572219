package org.eclipse.jdt.core;

import org.eclipse.core.resources.IResource;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 */
public interface IJavaElement {

	IResource getResource();
}
