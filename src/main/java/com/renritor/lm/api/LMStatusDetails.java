package com.renritor.lm.api;

/**
 * A license status with a short message (shown as a title) and its details (shown as the text).
 */
public class LMStatusDetails {

    private final LMLicenseStatus status;
    private final String message;
    private final String details;

    public LMStatusDetails(LMLicenseStatus status, String message, String details) {
        this.status = status;
        this.message = message;
        this.details = details;
    }

    public LMLicenseStatus getStatus() {
        return status;
    }

    public boolean isValid() {
        return status == LMLicenseStatus.VALID;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
