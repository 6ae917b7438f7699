// Stand-in for the host application's interface: org.jkiss.dbeaver.model.app.DBPApplication.
package org.jkiss.dbeaver.model.app;

/**
 * The application that the platform runs.
 */
public interface DBPApplication {

    boolean isDistributed();

    String getDefaultProjectName();
}
