/*
 * Carries a user's phone, email and address from JSON, ignoring unknown properties, with Settings
 * saying whether the current user may edit them.
 */
package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * How a user is reached. Kept inside its UserProfile row.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactInfo extends StandardEntity {
    public String PhoneNumber;
    public String EmailAddress;
    public String Address;
    /**
     * One settings object covers the whole contact section, not each field.
     */
    public ProfileSettings Settings;

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public String getEmailAddress() {
        return EmailAddress;
    }

    public String getAddress() {
        return Address;
    }

    public ProfileSettings getSettings() {
        return Settings;
    }
}
