/*
 * Builds licenses from the shared test defaults, changed line by line, and checks that
 * getStatusFor ranks its reasons, that the end time comes from the stored end, a subscription's
 * years or nothing, and that malformed license data fails at construction.
 */
package com.renritor.lm.api;

import static com.renritor.TestHost.license;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Status and end-time rules, on licenses that no check treats as valid.
 */
class LMLicenseTest {

    private static final LMProduct PRODUCT = new LMProduct("desktop", "Desktop Application", "26.3.0");

    private static Date date(String instant) {
        return Date.from(Instant.parse(instant));
    }

    @Test
    void statusRulesApplyInOrder() throws Exception {
        // Cancellation is reported even for another product, so it is checked before the product
        // match.
        assertEquals(LMLicenseStatus.CANCELED, license("cancelled=true", "product=other").getStatusFor(PRODUCT, null, true));
        LMLicense otherProduct = license("product=other");
        assertEquals(LMLicenseStatus.INVALID, otherProduct.getStatusFor(PRODUCT, null, true));
        // The details of a product mismatch quote the license's product id.
        assertTrue(otherProduct.getLicenseStatus(PRODUCT).getDetails().contains("'other'"));

        LMLicense pending = license("status=PENDING_ACTIVATION", "statusDetails=Activate it first");
        assertEquals(LMLicenseStatus.PENDING_ACTIVATION, pending.getStatusFor(PRODUCT, null, true));
        assertEquals("Activate it first", pending.getLicenseStatus(PRODUCT).getDetails());
        // The third argument decides whether the server-given status counts; with false the
        // license falls back to its past end time and reads as expired.
        assertEquals(LMLicenseStatus.EXPIRED, pending.getStatusFor(PRODUCT, null, false));

        LMStatusDetails expired = license().getLicenseStatus(PRODUCT);
        assertEquals(LMLicenseStatus.EXPIRED, expired.getStatus());
        assertFalse(expired.isValid());
    }

    @Test
    void endTimeIsStoredElseSubscriptionYearsElsePerpetual() throws Exception {
        LMLicense stored = license();
        assertEquals(date("2021-01-01T00:00:00Z"), stored.getLicenseEndTimeForPersistence());
        assertEquals(date("2021-01-01T00:00:00Z"), stored.getCalculatedLicenseEndTime());

        // TestHost.license drops empty values, so end= removes the stored end; the end is then
        // computed as start plus the two years.
        LMLicense subscription = license("end=", "years=2", "subscription=true");
        assertNull(subscription.getLicenseEndTimeForPersistence());
        assertEquals(date("2022-01-01T00:00:00Z"), subscription.getCalculatedLicenseEndTime());
        // The computed end is already past, so the subscription still reads as expired.
        assertEquals(LMLicenseStatus.EXPIRED, subscription.getStatusFor(PRODUCT, null, true));

        // With neither an end nor a subscription there is no end time, yet support ends one year
        // after start, matching years=1.
        LMLicense perpetual = license("end=", "product=other");
        assertNull(perpetual.getCalculatedLicenseEndTime());
        assertEquals(date("2021-01-01T00:00:00Z"), perpetual.getSupportEndDate());
    }

    @Test
    void incompleteServerAnswersAreRefused() {
        // Each case breaks one field: a missing id, an unknown type letter, an unparseable start
        // or an unknown status.
        assertThrows(LMException.class, () -> license("id="));
        assertThrows(LMException.class, () -> license("type=X"));
        assertThrows(LMException.class, () -> license("start=yesterday"));
        assertThrows(LMException.class, () -> license("status=GREAT"));
    }
}
