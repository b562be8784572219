package org.eclipse.core.internal.resources;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): a file, project or the root, by its full path in the workspace; toString as the IDE prints
 * it ("L/p/a.txt", "P/p", "R/").
 */
public abstract class Resource implements IResource {

	protected final IPath path;

	Resource(IPath path) {
		this.path = path;
	}

	public String getName() {
		return path.segmentCount() == 0 ? "" : path.lastSegment();
	}

	public IPath getFullPath() {
		return path;
	}

	public IPath getLocation() {
		return Workspace.location().append(path);
	}

	public IPath getProjectRelativePath() {
		return path.removeFirstSegments(1);
	}

	public IMarker createMarker(String type) {
		Marker marker = new Marker(type, path);
		Workspace.MARKERS.add(marker);
		return marker;
	}

	/**
	 * This stub ignores includeSubtypes and treats every depth but DEPTH_INFINITE as the resource
	 * alone, unlike Eclipse, where DEPTH_ONE also matches children.
	 */
	public IMarker[] findMarkers(String type, boolean includeSubtypes, int depth) {
		List<IMarker> found = new ArrayList<IMarker>();
		for (Marker m : Workspace.MARKERS) {
			if (m.type.equals(type) && (m.path.equals(path) || (depth == DEPTH_INFINITE && path.isPrefixOf(m.path)))) {
				found.add(m);
			}
		}
		return found.toArray(new IMarker[0]);
	}

	protected abstract String typeString();

	public String toString() {
		return typeString() + path;
	}
}
