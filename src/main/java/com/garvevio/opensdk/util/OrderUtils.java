package com.garvevio.opensdk.util;

import com.garvevio.opensdk.GarveVioOpenSDK;
import com.garvevio.opensdk.SdkOptions;
import com.garvevio.opensdk.SdkPreferences;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.http.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderUtils {

    public static void fetchOrder(GarveVioCallback callback, String purchaseId) {
        HttpClient.getInstance().getOrder(purchaseId, callback);
    }

    /**
     * Renews the session of the saved user and saves it before the callback hears of it.
     */
    public static void checkLogin(GarveVioCallback callback) {
        String userId = SdkConfig.getOptions().getUserId();
        HttpClient.getInstance().checkLogin(userId, new GarveVioCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject data = new JSONObject(GarveVioOpenSDK.getDataFromResponse(response));
                    SdkPreferences.saveOptions(new SdkOptions(userId, data.getString("session_id")));
                } catch (JSONException e) {
                    callback.onError(e.getMessage());
                    return;
                }
                callback.onSuccess(response);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }
}
