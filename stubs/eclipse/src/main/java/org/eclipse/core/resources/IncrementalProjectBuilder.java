package org.eclipse.core.resources;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 */
public abstract class IncrementalProjectBuilder {

	public static final int FULL_BUILD = 6;
}
