// Stand-in for the host application's class: org.jkiss.dbeaver.model.rcp.DesktopApplicationImpl.
package org.jkiss.dbeaver.model.rcp;

import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * Base class of the desktop application; a new instance becomes the platform's application.
 */
public class DesktopApplicationImpl implements DBPApplication {

    private volatile boolean forcedRestart;

    public DesktopApplicationImpl() {
        DBWorkbench.getPlatform().setApplication(this);
    }

    /**
     * Set before a forced restart, so closing skips the desktop's own checks.
     */
    public void setIsForcedRestart(boolean forcedRestart) {
        this.forcedRestart = forcedRestart;
    }

    @Override
    public boolean isDistributed() {
        return DBWorkbench.isDistributed();
    }

    @Override
    public String getDefaultProjectName() {
        return "General";
    }
}
