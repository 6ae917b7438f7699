// Stand-in for the host application's interface: org.jkiss.dbeaver.model.preferences.DBPPreferenceStore.
package org.jkiss.dbeaver.model.preferences;

/**
 * Persistent preference store of a plug-in.
 */
public interface DBPPreferenceStore {

    String getString(String name);

    boolean getBoolean(String name);

    void setValue(String name, String value);

    void setValue(String name, boolean value);
}
