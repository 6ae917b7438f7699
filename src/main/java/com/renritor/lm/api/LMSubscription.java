/*
 * A subscription's expiry and last renewal times as read from the server's answer; either may be
 * null.
 */
package com.renritor.lm.api;

import java.util.Date;

public class LMSubscription {

    private final Date expirationDate;
    private final Date lastRenewDate;

    public LMSubscription(Date expirationDate, Date lastRenewDate) {
        this.expirationDate = expirationDate;
        this.lastRenewDate = lastRenewDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public Date getLastRenewDate() {
        return lastRenewDate;
    }
}
