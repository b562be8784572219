/*
 * Gathers the files the Java builder generated for a set of Java elements, refusing with a
 * CoreException when any element's resource carries error or warning problem markers unless the
 * caller chose to ignore them. Two string helpers map workspace paths onto paths inside a WAR.
 */
package com.sina.sae.eclipse.util;

import java.text.MessageFormat;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IRegion;
import org.eclipse.jdt.core.JavaCore;

/**
 * jdt的一些公用函数
 * 
 */
public class JDTUtil {

	/**
	 * Elements are checked in the given order, and the first one that fails a check throws before
	 * the region is used. Passing true to getGeneratedResources also asks for non-Java resources
	 * copied to the output folders.
	 */
	public static IResource[] getGeneratedResources(boolean ignoreError,
			boolean ignoreWarnings, IJavaElement... elements)
			throws CoreException {
		IRegion region = JavaCore.newRegion();
		for (IJavaElement element : elements) {
			if (!ignoreError && hasCompileErrors(element.getResource())) {
				String msg = MessageFormat.format("\ufffd\ufffd\u0534{0}\ufffd\ufffd\ufffd\u06b1\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
						element.getResource().getFullPath().toOSString());
				throw new CoreException(new Status(Status.ERROR,
						"com.sina.sae.eclipse", msg));
			}
			if (!ignoreWarnings && hasCompileWarnings(element.getResource())) {
				String msg = MessageFormat.format("\ufffd\ufffd\u0534{0}\ufffd\ufffd\ufffd\u06b1\ufffd\ufffd\ubfaf\ufffd\u6863",
						element.getResource().getFullPath().toOSString());
				throw new CoreException(new Status(Status.ERROR,
						"com.sina.sae.eclipse", msg));
			}

			region.add(element);
		}

		return JavaCore.getGeneratedResources(region, true);
	}

	protected static boolean hasCompileErrors(IResource resource)
			throws CoreException {

		// Searches the resource and all its descendants for Java problem markers, including marker
		// subtypes.
		IMarker[] problemMarkers = resource.findMarkers(
				IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, true,
				IResource.DEPTH_INFINITE);
		for (int i = 0; i < problemMarkers.length; i++) {
			// A marker with no severity reads as -1, which never equals a severity constant, so it
			// is not counted.
			if (problemMarkers[i].getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR)
				return true;
		}
		return false;
	}

	protected static boolean hasCompileWarnings(IResource resource)
			throws CoreException {

		IMarker[] problemMarkers = resource.findMarkers(
				IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, true,
				IResource.DEPTH_INFINITE);
		for (int i = 0; i < problemMarkers.length; i++) {
			if (problemMarkers[i].getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_WARNING)
				return true;
		}
		return false;
	}

	/**
	 * Keeps everything from the first "classes" onward under /WEB-INF, e.g.
	 * "/proj/target/classes/com/A.class" becomes "/WEB-INF/classes/com/A.class". The first match
	 * may sit inside a longer name. Null or a path without "classes" comes back unchanged.
	 */
	public static String classToWarPath(String path) {

		if (path != null && path.contains("classes")) {
			return "/WEB-INF/" + path.substring(path.indexOf("classes"));
		} else {
			return path;
		}
	}

	/**
	 * Drops everything before the first slash, e.g. "WebContent/index.jsp" becomes "/index.jsp",
	 * while "/x/y" stays the same since its first slash is at index 0. A name with no slash is
	 * prefixed, e.g. "index.jsp" becomes "/index.jsp".
	 */
	public static String webToWarPath(String path) {

		if (path != null && path.contains("/")) {
			return path.substring(path.indexOf("/"));
		} else {
			return "/" + path;
		}
	}

}
