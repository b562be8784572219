package org.eclipse.ui;

import org.eclipse.jface.action.IAction;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 */
public interface IObjectActionDelegate extends IActionDelegate {

	void setActivePart(IAction action, IWorkbenchPart targetPart);
}
