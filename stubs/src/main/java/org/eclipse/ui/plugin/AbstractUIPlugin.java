// Stand-in for the host workbench's class: org.eclipse.ui.plugin.AbstractUIPlugin.
package org.eclipse.ui.plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.osgi.framework.BundleContext;

/**
 * Base class of a UI plug-in's activator, with a preference store kept in the workspace.
 */
public abstract class AbstractUIPlugin {

    private static final Log log = Log.getLog(AbstractUIPlugin.class);

    private PreferenceStore preferenceStore;

    /**
     * Does nothing; the context may be null.
     */
    public void start(BundleContext context) throws Exception {
    }

    /**
     * Does nothing; the context may be null.
     */
    public void stop(BundleContext context) throws Exception {
    }

    /**
     * Kept in {@code <workspace>/.metadata/<class name>.prefs}, loaded when that file exists and
     * saved on every change.
     */
    public synchronized IPreferenceStore getPreferenceStore() {
        if (preferenceStore == null) {
            Path file = DBWorkbench.getPlatform().getWorkspace().getAbsolutePath()
                .resolve(".metadata")
                .resolve(getClass().getName() + ".prefs");
            PreferenceStore store = new PreferenceStore(file.toString());
            if (Files.exists(file)) {
                try {
                    store.load();
                } catch (IOException e) {
                    log.warn("Cannot load preferences from " + file, e);
                }
            }
            store.addPropertyChangeListener(event -> {
                try {
                    Files.createDirectories(file.getParent());
                    store.save();
                } catch (IOException e) {
                    log.error("Cannot save preferences to " + file, e);
                }
            });
            preferenceStore = store;
        }
        return preferenceStore;
    }
}
