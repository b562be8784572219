package org.eclipse.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 */
public interface IActionDelegate {

	void run(IAction action);

	void selectionChanged(IAction action, ISelection selection);
}
