package com.renritor.model.license;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMSubscription;

/**
 * The licenses of the active product.
 */
public interface DBPLicenseService {

    /**
     * A license valid for the active product, validated by the licence server when asked, or null.
     */
    LMLicense getActiveProductLicense(boolean validate) throws LMException;

    LMLicense[] getAllProductLicenses() throws LMException;

    /**
     * Unwraps the license text, has it decoded, stores it and returns it.
     */
    LMLicense importProductLicense(String licenseText) throws LMException;

    void validateLicense(LMLicense license) throws LMException;

    void deleteLicense(LMLicense license) throws LMException;

    LMLicense refreshProductLicense(LMLicense license) throws LMException;

    LMSubscription getSubscriptionInfo(LMLicense license) throws LMException;

    String getLicenseStatus(LMLicense license);
}
