package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 */
public interface IMarker {

	String SEVERITY = "severity";

	int SEVERITY_ERROR = 2;

	int SEVERITY_WARNING = 1;

	int getAttribute(String attributeName, int defaultValue);

	void setAttribute(String attributeName, int value) throws CoreException;
}
