package com.sina.sae.eclipse;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;

/**
 * The plug-in's activator: the IDE starts it, and the dialogs keep their values in its preference
 * store.
 */
public class SAEPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.sina.sae.eclipse";

	private static SAEPlugin plugin;

	/**
	 * super.start runs first, so the plug-in is started before the SVN setup and before getDefault
	 * can return it.
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// SVNManager speaks SVN over http(s)
		DAVRepositoryFactory.setup();
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null while the plug-in shuts down.
		plugin = null;
		super.stop(context);
	}

	public static SAEPlugin getDefault() {
		return plugin;
	}
}
