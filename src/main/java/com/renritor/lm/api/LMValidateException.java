package com.renritor.lm.api;

/**
 * A license that failed validation, with the status that it failed with.
 */
public class LMValidateException extends LMException {

    private final LMLicense license;
    private final LMLicenseStatus status;

    public LMValidateException(String message, LMLicense license, LMLicenseStatus status) {
        super(message);
        this.license = license;
        this.status = status;
    }

    public LMLicense getLicense() {
        return license;
    }

    public LMLicenseStatus getStatus() {
        return status;
    }
}
