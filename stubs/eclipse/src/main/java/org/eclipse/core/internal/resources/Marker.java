package org.eclipse.core.internal.resources;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IPath;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): a marker of a type on a resource, with integer attributes.
 */
public class Marker implements IMarker {

	final String type;
	final IPath path;
	private final Map<String, Integer> attributes = new HashMap<String, Integer>();

	Marker(String type, IPath path) {
		this.type = type;
		this.path = path;
	}

	public int getAttribute(String attributeName, int defaultValue) {
		Integer value = attributes.get(attributeName);
		return value == null ? defaultValue : value;
	}

	public void setAttribute(String attributeName, int value) {
		attributes.put(attributeName, value);
	}
}
