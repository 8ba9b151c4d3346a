/*
 * Holds the SDK's global setup and hands the UI flows to dialog fragments. initialize must succeed
 * first: it stores the app id, checks and installs the public key, selects the server url,
 * installs the HTTP sender and marks SdkConfig initialized. login and purchase show fragments on
 * the UI thread under fixed tags. The login result passes through savingSession, so the user and
 * session are in SdkPreferences and SdkConfig before the game hears of it. The other calls go
 * straight to the HttpClient singleton.
 */
package com.garvevio.opensdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.PaymentCallback;
import com.garvevio.opensdk.http.BaseRequest;
import com.garvevio.opensdk.http.HttpClient;
import com.garvevio.opensdk.util.CheckUtils;
import com.garvevio.opensdk.util.SdkConfig;
import com.garvevio.opensdk.util.SignatureVerifier;
import com.garvevio.opensdk.util.UrlConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry point: initialize once with the app's manifest settings, then log in, pay and
 * query through getInstance().
 */
public class GarveVioOpenSDK {
    private static final String ENVIRONMENT = "PRODUCTION";
    private static GarveVioOpenSDK instance;
    private static String appId;

    /**
     * Lazy and unsynchronized. The class has no instance fields, so every instance behaves the
     * same and relies only on the statics that initialize sets.
     */
    public static GarveVioOpenSDK getInstance() {
        if (instance == null) {
            instance = new GarveVioOpenSDK();
        }
        return instance;
    }

    public static String getAppId() {
        return appId;
    }

    /**
     * Reads APP_ID and PUBLIC_KEY from the manifest's meta-data, picks the server url and the
     * request sender. The callback gets UrlConfig.SUCCESS_JSON, or the reason it failed.
     */
    public static void initialize(GarveVioCallback callback, Activity activity) {
        // Set before any check, so SdkConfig has a context even when initialization fails below.
        SdkConfig.setAppContext(activity);
        Bundle metaData;
        try {
            metaData = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            callback.onError(UrlConfig.METADATA_ERROR_MESSAGE);
            return;
        }
        // A missing meta-data bundle counts as a missing app id, which also guarantees metaData is
        // non-null from here on.
        String id = metaData == null ? null : metaData.getString(UrlConfig.APP_ID_KEY);
        if (CheckUtils.isEmpty(id)) {
            callback.onError(UrlConfig.APP_ID_MISSING_MESSAGE);
            return;
        }
        String publicKey = metaData.getString(UrlConfig.PUBLIC_KEY_KEY);
        if (CheckUtils.isEmpty(publicKey)) {
            callback.onError(UrlConfig.PUBLIC_KEY_MISSING_MESSAGE);
            return;
        }
        // A non-null result is the error text to report. The key is checked before appId is
        // stored, so a bad key leaves both appId and the initialized mark unset.
        String keyError = SignatureVerifier.updatePublicKey(publicKey);
        if (keyError != null) {
            callback.onError(keyError);
            return;
        }
        // appId and the environment are set first, then the url is chosen and its baseUrl copied
        // into SdkConfig, then the sender is installed. markInitialized comes last, so the
        // initialized mark is set only after the url and sender are in place.
        appId = id;
        SdkConfig.setEnvironment(ENVIRONMENT);
        UrlConfig.selectUrl();
        SdkConfig.setBaseUrl(UrlConfig.baseUrl);
        BaseRequest.setSender(SdkConfig.getHttpClient());
        SdkConfig.markInitialized();
        callback.onSuccess(UrlConfig.SUCCESS_JSON);
    }

    /**
     * Shows the login dialog. On success the user and session are saved before the callback gets
     * the user JSON.
     */
    public void login(GarveVioCallback callback, Activity activity) {
        LoginFragment fragment = LoginFragment.newInstance(null, null);
        fragment.setCallback(savingSession(callback));
        // show must run on the UI thread. Its tag is the one GameHost.dialog looks up.
        activity.runOnUiThread(() -> fragment.show(activity.getFragmentManager(), "garvevio_login"));
    }

    /**
     * Passes a user answer (user_id, session_id) on once its user and session are saved.
     */
    public static GarveVioCallback savingSession(GarveVioCallback callback) {
        return new GarveVioCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Unwraps the signed envelope if there is one, then requires user_id and
                    // session_id. A missing field or a non-JSON answer goes to onError, and
                    // nothing is saved.
                    JSONObject user = new JSONObject(getDataFromResponse(response));
                    SdkPreferences.saveOptions(new SdkOptions(user.getString("user_id"), user.getString("session_id")));
                } catch (JSONException e) {
                    callback.onError(e.getMessage());
                    return;
                }
                // Success is forwarded only after the save, so the callee already sees the new
                // session in SdkConfig.
                callback.onSuccess(response);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        };
    }

    /**
     * Shows the payment dialog for the product; the game's order number and extra info ride on the
     * payment url.
     */
    public void purchase(PaymentCallback callback, Activity activity, String productId, String outTradeNo, String extraInfo) {
        // Encodes both parts as a query string, e.g. "out_trade_no=game-order-1&extra_info=...",
        // which PaymentUtils.buildPaymentUrl appends to the payment url. The value stays in
        // SdkConfig until the next purchase replaces it.
        SdkConfig.extraInfo = new Uri.Builder()
                .appendQueryParameter("out_trade_no", outTradeNo)
                .appendQueryParameter("extra_info", extraInfo)
                .build().getEncodedQuery();
        PaymentFragment fragment = PaymentFragment.newInstance();
        fragment.setProductId(productId);
        fragment.setPaymentCallback(callback);
        activity.runOnUiThread(() -> fragment.show(activity.getFragmentManager(), "garvevio_payment"));
    }

    /**
     * Drops the saved user and session.
     */
    public void logout(GarveVioCallback callback, Context context) {
        // Clears both the saved user and session and the current options in SdkConfig. The
        // callback then succeeds at once, on the calling thread, with no request made.
        SdkPreferences.saveOptions(new SdkOptions(null, null));
        callback.onSuccess(UrlConfig.SUCCESS_JSON);
    }

    public void consume(GarveVioCallback callback, String purchaseId, String token) {
        HttpClient.getInstance().consume(purchaseId, token, callback);
    }

    /**
     * The user's paid purchases that are not consumed yet.
     */
    public void restorePurchases(GarveVioCallback callback) {
        HttpClient.getInstance().restorePurchases(callback);
    }

    /**
     * The app's products with their prices in each currency.
     */
    public void queryProducts(GarveVioCallback callback) {
        HttpClient.getInstance().queryProducts(callback);
    }

    /**
     * The data part of a signed answer; a text without one (the login result) is the data itself.
     */
    public static String getDataFromResponse(String response) {
        String data = SignatureVerifier.extractData(response, true);
        return data == null ? response : data;
    }
}
