package com.renritor.model.license.app;

import com.renritor.model.deploy.DBPIntegratedDeployment;
import com.renritor.model.license.DBPLicenseService;

import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * An application that holds licenses.
 */
public interface DBPApplicationLicensed {

    /**
     * The running application when it is licensed, else null.
     */
    static DBPApplicationLicensed getLicensedApplication() {
        return DBWorkbench.getPlatform().getApplication() instanceof DBPApplicationLicensed app ? app : null;
    }

    DBPLicenseService getLicenseService();

    /**
     * The deployment that the application is integrated into, or null on the desktop.
     */
    DBPIntegratedDeployment getIntegratedDeployment();
}
