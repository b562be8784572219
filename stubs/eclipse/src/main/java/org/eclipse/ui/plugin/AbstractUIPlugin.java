package org.eclipse.ui.plugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.BundleContext;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 * The preference store is a JFace PreferenceStore kept for the run.
 */
public abstract class AbstractUIPlugin {

	private final PreferenceStore preferenceStore = new PreferenceStore();

	public AbstractUIPlugin() {
	}

	public void start(BundleContext context) throws Exception {
	}

	public void stop(BundleContext context) throws Exception {
	}

	public IPreferenceStore getPreferenceStore() {
		return preferenceStore;
	}
}
