package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 */
public interface IResource {

	int DEPTH_INFINITE = 2;

	String getName();

	IPath getFullPath();

	IPath getLocation();

	IPath getProjectRelativePath();

	IMarker createMarker(String type) throws CoreException;

	IMarker[] findMarkers(String type, boolean includeSubtypes, int depth) throws CoreException;
}
