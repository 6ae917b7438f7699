// Stand-in for the host application's class: org.jkiss.dbeaver.model.app.DBPPlatform.
package org.jkiss.dbeaver.model.app;

/**
 * The running platform: its workspace and the application that was started.
 */
public class DBPPlatform {

    private final DBPWorkspace workspace = new DBPWorkspace();
    private volatile DBPApplication application;

    public DBPWorkspace getWorkspace() {
        return workspace;
    }

    public DBPApplication getApplication() {
        return application;
    }

    public void setApplication(DBPApplication application) {
        this.application = application;
    }
}
