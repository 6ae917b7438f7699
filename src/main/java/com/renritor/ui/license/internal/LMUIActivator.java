/*
 * Keeps the running plug-in instance in a static field for global lookup and exposes its JFace
 * preference store through the host's preference interface.
 */
package com.renritor.ui.license.internal;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator. Its preferences are one persisted store, seen through the host's
 * interface (getPreferences) and through JFace's (getPreferenceStore).
 */
public class LMUIActivator extends AbstractUIPlugin {

    private static LMUIActivator plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set only after super.start succeeds and cleared in stop, so getDefault returns null
        // before start completes and after stop.
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static LMUIActivator getDefault() {
        return plugin;
    }

    public DBPPreferenceStore getPreferences() {
        // Each call builds a new wrapper, but every wrapper reads and writes this one store, so a
        // value set through one is seen through the others and through getPreferenceStore.
        IPreferenceStore store = getPreferenceStore();
        return new DBPPreferenceStore() {
            @Override
            public String getString(String name) {
                return store.getString(name);
            }

            @Override
            public boolean getBoolean(String name) {
                return store.getBoolean(name);
            }

            @Override
            public void setValue(String name, String value) {
                store.setValue(name, value);
            }

            @Override
            public void setValue(String name, boolean value) {
                store.setValue(name, value);
            }
        };
    }
}
