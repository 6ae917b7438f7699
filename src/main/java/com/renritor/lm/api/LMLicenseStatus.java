/*
 * The results of local status checks, and the names that the server's status value must match.
 */
package com.renritor.lm.api;

public enum LMLicenseStatus {
    VALID,
    EXPIRED,
    CANCELED,
    INVALID,
    PENDING_ACTIVATION
}
