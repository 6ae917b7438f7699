/*
 * Turns the licence server's decoded answer (a Properties map) and the license's bytes into a
 * license object. The constructor checks the required keys, fills defaults for optional ones and
 * parses ISO-8601 instants, and any bad value becomes an LMException. getCalculatedLicenseEndTime
 * uses the stored end time, or start plus years for a subscription. getStatusFor applies the
 * status checks in a fixed order, and getLicenseStatus turns its result into a message and
 * details. Only remoteStatus can change after construction, through setRemoteStatus when the
 * license is validated again.
 */
package com.renritor.lm.api;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Properties;

/**
 * A license as the licence server decoded it: the fields of its answer and the license's own
 * bytes. Dates in the answer are ISO-8601 instants.
 */
public class LMLicense {

    /**
     * Kept so the same bytes can be sent to the server again for validation, refresh or
     * subscription lookups.
     */
    private final byte[] encoded;
    private final String licenseId;
    private final LMLicenseType licenseType;
    private final LMLicenseFormat format;
    private final String productId;
    private final String productVersion;
    private final String ownerName;
    private final String ownerCompany;
    private final String ownerEmail;
    private final Date licenseIssueTime;
    private final Date licenseStartTime;
    private final Date licenseEndTime;
    private final int usersNumber;
    private final boolean unlimitedUsers;
    private final int yearsNumber;
    private final LMSubscription subscription;
    private final boolean cancelled;
    /**
     * Not final: it is filled from the answer's status keys, or later by setRemoteStatus, and
     * stays null when the answer has no status.
     */
    private LMStatusDetails remoteStatus;

    public LMLicense(Properties data, byte[] encoded) throws LMException {
        this.encoded = encoded;
        this.licenseId = required(data, "id");
        // Only the first character of the type value is read; required ensures it is non-empty, so
        // charAt(0) cannot fail, and an unknown character makes fromId throw.
        this.licenseType = LMLicenseType.fromId(required(data, "type").charAt(0));
        // One catch covers an unknown format name (valueOf is exact and case-sensitive, so
        // "extended" fails) and a non-numeric count, since NumberFormatException is an
        // IllegalArgumentException.
        try {
            this.format = LMLicenseFormat.valueOf(data.getProperty("format", LMLicenseFormat.STANDARD.name()));
            this.usersNumber = Integer.parseInt(data.getProperty("users", "1"));
            this.yearsNumber = Integer.parseInt(data.getProperty("years", "0"));
        } catch (IllegalArgumentException e) {
            throw new LMException("Bad license data: " + e.getMessage(), e);
        }
        this.productId = required(data, "product");
        this.productVersion = required(data, "productVersion");
        this.ownerName = data.getProperty("owner", "");
        this.ownerCompany = data.getProperty("ownerCompany", "");
        this.ownerEmail = data.getProperty("ownerEmail", "");
        this.licenseIssueTime = date(data, "issued");
        this.licenseStartTime = date(data, "start");
        this.licenseEndTime = date(data, "end");
        // parseBoolean gives false for a missing key, so an absent flag means limited users, not
        // cancelled and not a subscription.
        this.unlimitedUsers = Boolean.parseBoolean(data.getProperty("unlimitedUsers"));
        this.cancelled = Boolean.parseBoolean(data.getProperty("cancelled"));
        // The subscription exists only when the flag is "true"; either of its dates may still be
        // null when its key is missing or empty.
        this.subscription = Boolean.parseBoolean(data.getProperty("subscription")) ?
            new LMSubscription(date(data, "subscriptionExpires"), date(data, "subscriptionRenewed")) : null;
        String status = data.getProperty("status");
        if (status != null) {
            try {
                // The status must match an enum constant name exactly, and the short message falls
                // back to the raw status text.
                this.remoteStatus = new LMStatusDetails(LMLicenseStatus.valueOf(status),
                    data.getProperty("statusMessage", status), data.getProperty("statusDetails", ""));
            } catch (IllegalArgumentException e) {
                throw new LMException("Bad license status '" + status + "'", e);
            }
        }
        // Checked last, so errors in earlier fields are reported first; getSupportEndDate and the
        // start-time comparisons elsewhere depend on these two being non-null.
        if (licenseIssueTime == null || licenseStartTime == null) {
            throw new LMException("License '" + licenseId + "' has no issue or start time");
        }
    }

    private static String required(Properties data, String name) throws LMException {
        String value = data.getProperty(name);
        if (value == null || value.isEmpty()) {
            throw new LMException("License data has no '" + name + "'");
        }
        return value;
    }

    private static Date date(Properties data, String name) throws LMException {
        String value = data.getProperty(name);
        try {
            // A missing or empty value becomes null, while a value that Instant.parse rejects
            // becomes an LMException that names the key.
            return value == null || value.isEmpty() ? null : Date.from(Instant.parse(value));
        } catch (DateTimeParseException e) {
            throw new LMException("Bad license date '" + name + "': " + value, e);
        }
    }

    public byte[] getEncoded() {
        return encoded;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public LMLicenseType getLicenseType() {
        return licenseType;
    }

    public String getLicenseTypeFull() {
        // For example, a TRIAL subscription reads "Trial subscription".
        return licenseType.getDisplayName() + (isSubscription() ? " subscription" : "");
    }

    public LMLicenseFormat getFormat() {
        return format;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getOwnerFull() {
        // With an empty company only the name is shown; otherwise the form is "name (company)".
        return ownerCompany.isEmpty() ? ownerName : ownerName + " (" + ownerCompany + ")";
    }

    public String getOwnerEmail() {
        return ownerEmail;
    }

    public Date getLicenseIssueTime() {
        return licenseIssueTime;
    }

    public Date getLicenseStartTime() {
        return licenseStartTime;
    }

    /**
     * The end time that the license data holds, or null.
     */
    public Date getLicenseEndTimeForPersistence() {
        return licenseEndTime;
    }

    /**
     * The stored end time; else, for a subscription, start plus its years; else null (perpetual).
     */
    public Date getCalculatedLicenseEndTime() {
        if (licenseEndTime != null) {
            return licenseEndTime;
        }
        // A license with no stored end time that is not a subscription is treated as perpetual.
        return isSubscription() ? getSupportEndDate() : null;
    }

    public Date getSupportEndDate() {
        // Adds calendar years in UTC rather than a fixed number of days; with yearsNumber 0 the
        // result is the start time itself.
        return Date.from(licenseStartTime.toInstant().atOffset(ZoneOffset.UTC).plusYears(yearsNumber).toInstant());
    }

    public int getUsersNumber() {
        return usersNumber;
    }

    public boolean isUnlimitedUsers() {
        return unlimitedUsers;
    }

    public int getYearsNumber() {
        return yearsNumber;
    }

    public boolean isSubscription() {
        return subscription != null;
    }

    public LMSubscription getSubscription() {
        return subscription;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public LMStatusDetails getRemoteStatus() {
        return remoteStatus;
    }

    public void setRemoteStatus(LMStatusDetails remoteStatus) {
        this.remoteStatus = remoteStatus;
    }

    public boolean isValidForProduct(LMProduct product) {
        // Only the product id is compared, exactly and case-sensitively; the product version plays
        // no part.
        return productId.equals(product.getId());
    }

    /**
     * Cancelled, then another product, then (when asked) the server's pending activation, then an
     * end before the date (now when null); else valid.
     */
    public LMLicenseStatus getStatusFor(LMProduct product, Date date, boolean checkActivation) {
        // The order decides the result: a cancelled license for another product reports CANCELED,
        // not INVALID.
        if (cancelled) {
            return LMLicenseStatus.CANCELED;
        }
        if (!isValidForProduct(product)) {
            return LMLicenseStatus.INVALID;
        }
        // The pending state comes only from the server's status, and only when checkActivation is
        // set.
        if (checkActivation && remoteStatus != null && remoteStatus.getStatus() == LMLicenseStatus.PENDING_ACTIVATION) {
            return LMLicenseStatus.PENDING_ACTIVATION;
        }
        Date endTime = getCalculatedLicenseEndTime();
        // before is strict, so an end time equal to the check time still counts as valid.
        if (endTime != null && endTime.before(date == null ? new Date() : date)) {
            return LMLicenseStatus.EXPIRED;
        }
        return LMLicenseStatus.VALID;
    }

    public LMStatusDetails getLicenseStatus(LMProduct product) {
        // No date is passed, so the check uses the current time, and pending activation is taken
        // into account.
        LMLicenseStatus status = getStatusFor(product, null, true);
        return switch (status) {
            case VALID -> new LMStatusDetails(status, "License is valid", "License '" + licenseId + "' is valid.");
            case EXPIRED -> new LMStatusDetails(status, "License has expired",
                "License '" + licenseId + "' expired on " + LMUtils.HR_DATE_FORMAT.format(getCalculatedLicenseEndTime()) + ".");
            case CANCELED -> new LMStatusDetails(status, "License was cancelled", "License '" + licenseId + "' was cancelled.");
            case INVALID -> new LMStatusDetails(status, "License is not valid for this product",
                "License '" + licenseId + "' is for product '" + productId + "', not for '" + product.getName() + "'.");
            // This branch is reached only when remoteStatus is non-null, so the server's own
            // message and details are returned.
            case PENDING_ACTIVATION -> remoteStatus;
        };
    }
}
