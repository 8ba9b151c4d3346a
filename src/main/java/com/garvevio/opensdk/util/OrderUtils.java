/*
 * Starts order and session requests on the shared HttpClient; their results come back only through
 * the given callback.
 */
package com.garvevio.opensdk.util;

import com.garvevio.opensdk.GarveVioOpenSDK;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.http.HttpClient;

public class OrderUtils {

    public static void fetchOrder(GarveVioCallback callback, String purchaseId) {
        // The purchase id and callback are passed straight through; this method returns before any
        // result arrives.
        HttpClient.getInstance().getOrder(purchaseId, callback);
    }

    /**
     * Renews the session of the saved user and saves it before the callback hears of it.
     */
    public static void checkLogin(GarveVioCallback callback) {
        // The user id is read from SdkConfig's options at the moment of the call.
        HttpClient.getInstance().checkLogin(SdkConfig.getOptions().getUserId(), GarveVioOpenSDK.savingSession(callback));
    }
}
