/*
 * Gives the desktop application one embedded license service for a product whose version comes
 * from the product properties, with license files kept in a licenses folder under the workspace.
 * The startup check is handed to LicenseManagerUIUtils. The early-access answers either read the
 * product properties or scan the licenses the service holds.
 */
package com.renritor.ui.license.app;

import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicenseType;
import com.renritor.lm.api.LMProduct;
import com.renritor.model.DBPApplicationEAP;
import com.renritor.model.deploy.DBPIntegratedDeployment;
import com.renritor.model.license.DBPLicenseService;
import com.renritor.model.license.app.DBPApplicationLicensed;
import com.renritor.model.license.embedded.LicenseServiceEmbedded;
import com.renritor.ui.license.LicenseManagerUIUtils;

import java.time.LocalDateTime;
import java.util.Arrays;

import org.jkiss.dbeaver.model.rcp.DesktopApplicationImpl;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.GeneralUtils;

/**
 * The licensed desktop application: its product's licenses live in the workspace's license
 * folder. Creating it makes it the platform's application.
 */
public class LicensedDesktopApplication extends DesktopApplicationImpl implements DBPApplicationLicensed, DBPApplicationEAP {

    public static final String PRODUCT_ID = "desktop";
    public static final String PRODUCT_NAME = "Desktop Application";

    private final LicenseServiceEmbedded licenseService;

    /**
     * The workbench platform and its workspace must exist before construction; the folder path is
     * resolved once here and kept for the service's whole life.
     */
    public LicensedDesktopApplication() {
        LMProduct product = new LMProduct(PRODUCT_ID, PRODUCT_NAME, GeneralUtils.getProductProperty("productVersion"));
        licenseService = new LicenseServiceEmbedded(product, DBWorkbench.getPlatform().getWorkspace().getAbsolutePath().resolve("licenses"));
    }

    /**
     * Runs the startup license check; null means the application must not start.
     */
    public LMLicense start() {
        return LicenseManagerUIUtils.checkLicense();
    }

    @Override
    public DBPLicenseService getLicenseService() {
        return licenseService;
    }

    @Override
    public DBPIntegratedDeployment getIntegratedDeployment() {
        // Always null: this application has no integrated deployment.
        return null;
    }

    @Override
    public boolean isEarlyAccessBuild() {
        // Boolean.parseBoolean gives false for a missing property or for any value other than
        // "true" in any case.
        return Boolean.parseBoolean(GeneralUtils.getProductProperty("earlyAccessBuild"));
    }

    @Override
    public LocalDateTime getBuildDate() {
        // The property must hold an ISO local date-time; a missing or differently shaped value
        // makes parse throw.
        return LocalDateTime.parse(GeneralUtils.getProductProperty("buildDate"));
    }

    @Override
    public boolean isEarlyAccessProgram() {
        // False when the service holds no licenses; a single EAP license is enough for true.
        return Arrays.stream(licenseService.getAllProductLicenses())
            .anyMatch(license -> license.getLicenseType() == LMLicenseType.EAP);
    }
}
