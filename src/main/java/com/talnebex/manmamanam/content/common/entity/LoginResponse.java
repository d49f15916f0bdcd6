package com.talnebex.manmamanam.content.common.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The reply to a login, resend or verification. UserId is -1 while the phone number still has to
 * be verified; after verification it carries the session.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse extends StandardEntity {
    public int err;
    public String msg;
    public boolean isSuccessful;

    public long UserId;
    public long sessionId;
    public long sessionSecret;
    public boolean filledProfile;
    public boolean passedIntro;
    /**
     * Whether the code may also be asked for by a voice call.
     */
    public boolean voiceEnabled;

    public boolean isSuccessful() {
        return isSuccessful;
    }

    public long getUserId() {
        return UserId;
    }

    public String getMessage() {
        return msg;
    }
}
