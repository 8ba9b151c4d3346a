/*
 * Passed into each SDK call and HttpClient request; the outcome comes back through one of these
 * two methods.
 */
package com.garvevio.opensdk.common;

/**
 * Result of an SDK call: the server's answer text on success, an error JSON otherwise.
 */
public interface GarveVioCallback {
    void onSuccess(String response);

    void onError(String error);
}
