/*
 * Holds shared string constants for the license UI: a trial web link, a date-time formatter, names
 * for trial registration fields and newsletter interest, and a validation time-shift value.
 */
package com.renritor.ui.license;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class LMUIConstants {

    public static final String TRIAL_WEB_LINK = "https://vendor.example/trial";

    static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    static final String TRIAL_EMAIL = "trialEmail";
    static final String TRIAL_FIRST_NAME = "trialFirstName";
    static final String TRIAL_LAST_NAME = "trialLastName";
    static final String TRIAL_COMPANY = "trialCompany";


    public static final String NEWSLETTERS_INTERESTED = "newslettersInterested";

    public static final int TIME_SHIFT_FOR_VALIDATION = 36;

    private LMUIConstants() {}
}
