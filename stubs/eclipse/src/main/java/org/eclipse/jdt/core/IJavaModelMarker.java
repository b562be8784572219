package org.eclipse.jdt.core;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 */
public interface IJavaModelMarker {

	String JAVA_MODEL_PROBLEM_MARKER = "org.eclipse.jdt.core.problem";
}
