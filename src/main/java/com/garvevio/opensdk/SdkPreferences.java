/*
 * Keeps state in the private SharedPreferences file "garvevio_sdk", looked up through SdkConfig's
 * app context on every call, so SdkConfig.setAppContext must run before any method here. Options
 * are both set as current in SdkConfig and persisted, while the url index and custom url are only
 * persisted.
 */
package com.garvevio.opensdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvevio.opensdk.util.SdkConfig;

/**
 * The SDK's saved state: the logged-in user and session, and which server url is in use.
 */
public class SdkPreferences {
    private static final String NAME = "garvevio_sdk";
    private static final String USER_ID = "user_id";
    private static final String SESSION_ID = "session_id";
    private static final String URL_INDEX = "url_index";
    private static final String CUSTOM_URL = "custom_url";

    private static SharedPreferences preferences() {
        // Looked up on each call rather than cached, so it follows whatever context SdkConfig
        // currently holds.
        return SdkConfig.getAppContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static SdkOptions loadOptions() {
        SharedPreferences preferences = preferences();
        // Keys that were never saved, or were cleared, load as null, which gives options with no
        // session.
        return new SdkOptions(preferences.getString(USER_ID, null), preferences.getString(SESSION_ID, null));
    }

    /**
     * Makes these the current options and saves them; null values drop what was saved.
     */
    public static void saveOptions(SdkOptions options) {
        SdkConfig.setOptions(options);
        // putString with a null value removes the key. apply writes to disk in the background, but
        // the in-memory preferences change at once, so later reads in this process see the new
        // values.
        preferences().edit()
                .putString(USER_ID, options.getUserId())
                .putString(SESSION_ID, options.getSessionId())
                .apply();
    }

    public static int getUrlIndex() {
        // Returns 0 when no index has been saved.
        return preferences().getInt(URL_INDEX, 0);
    }

    public static void setUrlIndex(int index) {
        preferences().edit().putInt(URL_INDEX, index).apply();
    }

    /**
     * A server url added to the built-in ones; "" when none is set.
     */
    public static String getCustomUrl() {
        return preferences().getString(CUSTOM_URL, "");
    }

    public static void setCustomUrl(String url) {
        preferences().edit().putString(CUSTOM_URL, url).apply();
    }
}
