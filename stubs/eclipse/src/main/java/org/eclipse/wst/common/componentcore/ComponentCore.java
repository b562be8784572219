package org.eclipse.wst.common.componentcore;

import org.eclipse.core.resources.IProject;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 */
public class ComponentCore {

	public static IVirtualComponent createComponent(final IProject project) {
		return new IVirtualComponent() {
			public IProject getProject() {
				return project;
			}
		};
	}
}
