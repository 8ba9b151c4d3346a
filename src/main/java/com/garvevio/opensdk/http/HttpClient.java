/*
 * Turns each SDK call into a request to a path under UrlConfig.baseUrl and hands it to
 * AsyncRequest with the caller's callback. parameters builds the common fields in insertion order,
 * and post adds the call's own pairs after them, so a call key equal to a common one replaces it.
 * fetchResult is the only GET, and it uses the given url as it is, not the base url.
 */
package com.garvevio.opensdk.http;

import com.garvevio.opensdk.GarveVioOpenSDK;
import com.garvevio.opensdk.SdkOptions;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.util.InstallationId;
import com.garvevio.opensdk.util.SdkConfig;
import com.garvevio.opensdk.util.UrlConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK server's calls. Each request carries the app id, the installation id and, once logged
 * in, the session; answers reach the callback on the main thread after their signature is checked.
 */
public class HttpClient {
    private static final HttpClient instance = new HttpClient();

    public static HttpClient getInstance() {
        return instance;
    }

    /**
     * An empty token asks for a new token and its login page; a known one answers type SUCCESS
     * with the result once that token is signed in.
     */
    public void login(String loginToken, GarveVioCallback callback) {
        // UrlConnectionSender skips null values, so a null token is left out of the form entirely.
        post("connection/sdk/login", callback, "login_token", loginToken);
    }

    /**
     * The result url a login page opened.
     */
    public void fetchResult(String url, GarveVioCallback callback) {
        new AsyncRequest(new HttpRequestInfo(url, BaseRequest.HttpMethod.GET, parameters())).executeAsync(callback);
    }

    public void getOrder(String purchaseId, GarveVioCallback callback) {
        post("sdk/order/info", callback, "purchase_id", purchaseId);
    }

    public void consume(String purchaseId, String token, GarveVioCallback callback) {
        post("sdk/order/consume", callback, "purchase_id", purchaseId, "token", token);
    }

    public void restorePurchases(GarveVioCallback callback) {
        post("sdk/order/restore", callback);
    }

    public void queryProducts(GarveVioCallback callback) {
        post("sdk/products", callback);
    }

    /**
     * Asks for a new session for a user who signed in before.
     */
    public void checkLogin(String userId, GarveVioCallback callback) {
        post("sdk/user/check", callback, "user_id", userId);
    }

    private void post(String path, GarveVioCallback callback, String... keysAndValues) {
        Map<String, String> parameters = parameters();
        // Reads pairs two at a time; a trailing key with no value is dropped. For example,
        // ("purchase_id","p1","token","t1") adds two entries.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            parameters.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // baseUrl is read on every call, so initialize must already have selected a url.
        HttpRequestInfo request = new HttpRequestInfo(UrlConfig.baseUrl + path, BaseRequest.HttpMethod.POST, parameters);
        new AsyncRequest(request).executeAsync(callback);
    }

    private static Map<String, String> parameters() {
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("app_id", GarveVioOpenSDK.getAppId());
        parameters.put("installation_id", InstallationId.getInstallationId());
        SdkOptions options = SdkConfig.getOptions();
        // session_id is added only while the current options report a valid session. Before login,
        // and after logout clears the options, requests carry only app_id and installation_id.
        if (options.isValid()) {
            parameters.put("session_id", options.getSessionId());
        }
        return parameters;
    }
}
