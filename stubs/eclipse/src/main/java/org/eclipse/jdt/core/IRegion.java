package org.eclipse.jdt.core;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 */
public interface IRegion {

	void add(IJavaElement element);

	IJavaElement[] getElements();
}
