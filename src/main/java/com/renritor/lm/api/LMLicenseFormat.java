package com.renritor.lm.api;

public enum LMLicenseFormat {
    /**
     * Owner and dates only.
     */
    STANDARD,
    /**
     * Also carries the owner's e-mail and the number of users.
     */
    EXTENDED
}
