/*
 * Named licensing events; use() only writes a debug log line, for example "Licensing feature used:
 * EAP_JOINED".
 */
package com.renritor.model.license;

import org.jkiss.dbeaver.Log;

/**
 * Licensing features whose use is recorded.
 */
public enum LicensingFeatures {
    TRIAL_EXPIRED_POPUP_SHOWN,
    EAP_JOINED;

    private static final Log log = Log.getLog(LicensingFeatures.class);

    public void use() {
        log.debug("Licensing feature used: " + name());
    }
}
