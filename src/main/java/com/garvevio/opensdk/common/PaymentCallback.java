/*
 * The payment dialog reports through one of these three methods; only onCancel carries no data.
 */
package com.garvevio.opensdk.common;

/**
 * Outcome of the payment dialog: the order answer, an error JSON, or a cancel.
 */
public interface PaymentCallback {
    void onComplete(String response);

    void onError(String error);

    void onCancel();
}
