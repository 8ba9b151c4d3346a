/*
 * userId is fixed at construction while sessionId can be replaced, so a renewed session keeps the
 * same user. Validity depends only on the session, as judged by CheckUtils.isValid.
 */
package com.garvevio.opensdk;

import com.garvevio.opensdk.util.CheckUtils;

/**
 * The logged-in user and session; valid while a session is held.
 */
public class SdkOptions {
    private final String userId;
    private String sessionId;

    public SdkOptions(String userId, String sessionId) {
        this.userId = userId;
        this.sessionId = sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isValid() {
        return CheckUtils.isValid(sessionId);
    }
}
