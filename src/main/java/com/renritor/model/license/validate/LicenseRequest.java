/*
 * Holds the details given for a trial license request and turns them into string properties keyed
 * by field name, with the newsletters flag written as "true" or "false".
 */
package com.renritor.model.license.validate;

import java.util.Properties;

/**
 * A trial license request.
 */
public class LicenseRequest {

    private final String email;
    private final String firstName;
    private final String lastName;
    private final String company;
    private final boolean newsletters;

    public LicenseRequest(String email, String firstName, String lastName, String company, boolean newsletters) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.company = company;
        this.newsletters = newsletters;
    }

    /**
     * Each string field must be non-null here, because Properties rejects null values with a
     * NullPointerException; empty strings, such as an empty company, pass.
     */
    Properties toProperties() {
        Properties properties = new Properties();
        properties.setProperty("email", email);
        properties.setProperty("firstName", firstName);
        properties.setProperty("lastName", lastName);
        properties.setProperty("company", company);
        properties.setProperty("newsletters", String.valueOf(newsletters));
        return properties;
    }
}
