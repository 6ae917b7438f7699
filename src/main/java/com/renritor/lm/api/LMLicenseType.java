/*
 * License kinds, each keyed by the single character that starts the license data's type value,
 * with a display name used in type labels.
 */
package com.renritor.lm.api;

public enum LMLicenseType {
    EAP('E', "Early Access"),
    TRIAL('T', "Trial"),
    STANDARD('S', "Standard"),
    MARKETPLACE('M', "Marketplace");

    private final char id;
    private final String displayName;

    LMLicenseType(char id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public char getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * A linear scan with an exact character match, so 'e' does not find EAP.
     */
    public static LMLicenseType fromId(char id) throws LMException {
        for (LMLicenseType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        throw new LMException("Unknown license type '" + id + "'");
    }
}
