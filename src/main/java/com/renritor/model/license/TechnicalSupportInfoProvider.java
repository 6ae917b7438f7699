/*
 * Builds a license's technical support address, but first checks that any marketplace deployment
 * requiring a user identity has one entered. It reaches the running application through
 * DBPApplicationLicensed and follows the chain deployment, marketplace product, application
 * descriptor.
 */
package com.renritor.model.license;

import com.renritor.lm.api.LMLicense;
import com.renritor.model.deploy.DBPIntegratedDeployment;
import com.renritor.model.deploy.MarketplaceProductDescriptor;
import com.renritor.model.license.app.DBPApplicationLicensed;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jkiss.dbeaver.DBException;
import org.jkiss.utils.CommonUtils;

public class TechnicalSupportInfoProvider {

    private static final String SUPPORT_URL = "https://renritor.com/support/?licenseId=";

    private TechnicalSupportInfoProvider() {}

    /**
     * The support address for the license.
     *
     * @throws DBException when the integrated deployment requires a user identity that is empty
     */
    public static String getSupportUrl(LMLicense license) throws DBException {
        DBPApplicationLicensed app = DBPApplicationLicensed.getLicensedApplication();
        DBPIntegratedDeployment deployment = app == null ? null : app.getIntegratedDeployment();
        MarketplaceProductDescriptor marketplaceProduct = deployment == null ? null : deployment.getMarketplaceProduct();
        // With no licensed application, no integrated deployment or no marketplace product, the
        // check is skipped; notEmpty turns a null identity into an empty string, so a null or
        // whitespace-only value counts as missing.
        if (marketplaceProduct != null && marketplaceProduct.getApplication().requiresUserIdentity()
            && CommonUtils.notEmpty(deployment.getUserIdentityValue()).isBlank()) {
            throw new DBException(CommonUtils.notNull(deployment.getUserIdentityLabel(), "User identity")
                + " is needed to get technical support. Enter it in the license information.");
        }
        // The license id is URL-encoded in UTF-8, so a space becomes '+'.
        return SUPPORT_URL + URLEncoder.encode(license.getLicenseId(), StandardCharsets.UTF_8);
    }
}
