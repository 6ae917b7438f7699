/*
 * Static shortcuts to the running application's license service and, when that service is the
 * embedded one, its active product; any other service gives a null product.
 */
package com.renritor.model.license.app;

import com.renritor.lm.api.LMProduct;
import com.renritor.model.license.DBPLicenseService;
import com.renritor.model.license.embedded.LicenseServiceEmbedded;

public class LMAppUtils {

    private LMAppUtils() {}

    public static DBPLicenseService getLicenseService() {
        return DBPApplicationLicensed.getLicensedApplication().getLicenseService();
    }

    public static LMProduct getActiveProduct() {
        return getLicenseService() instanceof LicenseServiceEmbedded service ? service.getActiveProduct() : null;
    }
}
