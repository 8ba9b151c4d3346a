/*
 * Keeps process-wide SDK state in static fields: the application context, options, environment
 * name, locale override, base URL, a shared HTTP client and reward values. Setters store values as
 * given, and the getters for options and the HTTP client create them on first use, options by
 * loading from SdkPreferences. getAppContext throws until setAppContext has run, and everything
 * that reads the context through it, such as getLocale, fails the same way.
 */
package com.garvevio.opensdk.util;

import android.content.Context;
import android.os.Build;

import com.garvevio.opensdk.SdkOptions;
import com.garvevio.opensdk.SdkPreferences;
import com.garvevio.opensdk.http.UrlConnectionSender;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfig {
    public static Integer errorCode = null;
    private static String environment;
    public static boolean flagJ = false;
    public static boolean flagK = false;
    public static int bindedReward = 0;
    public static int rewardLimit = 0;

    public static String getEnvironment() {
        return environment;
    }

    private static Context appContext;

    private static UrlConnectionSender httpClient;
    private static boolean initialized;
    private static SdkOptions options;

    public static void setAppContext(Context context) {
        // Keeps the application context rather than the one passed in, so a short-lived component
        // such as an Activity isn't held by this static field.
        appContext = context.getApplicationContext();
    }

    public static void setOptions(SdkOptions sdkOptions) {
        options = sdkOptions;
    }

    public static void setEnvironment(String environment) {
        SdkConfig.environment = environment;
    }

    public static SdkOptions getOptions() {
        // Options set with setOptions win; otherwise they are loaded once from preferences and
        // kept.
        if (options == null) {
            options = SdkPreferences.loadOptions();
        }
        return options;
    }

    public static String sdkName;
    public static String extraInfo;
    private static String localeOverride;
    private static String baseUrl;

    public static void setLocaleOverride(String locale) {
        SdkConfig.localeOverride = locale;
    }

    public static UrlConnectionSender getHttpClient() {
        if (httpClient == null) {
            httpClient = new UrlConnectionSender();
        }
        return httpClient;
    }

    public static void setBaseUrl(String baseUrl) {
        SdkConfig.baseUrl = baseUrl;
    }

    public static Context getAppContext() {
        if (appContext == null) {
            throw new RuntimeException("Context is null. You must call GarveVioOpenSDK.initialize(Context) before using the GarveVioOpenSDK library.");
        }

        return appContext;
    }

    public static String getLocale() {
        // A non-empty override wins over the device setting.
        if (CheckUtils.isNotEmpty(localeOverride)) {
            return localeOverride;
        }

        // From API 24 the configuration holds a locale list and the first entry is used; older
        // releases expose a single locale. Either way toString gives forms such as en_US.
        if (Build.VERSION.SDK_INT >= 24) {
            return getAppContext().getResources().getConfiguration().getLocales().get(0).toString();
        }

        return getAppContext().getResources().getConfiguration().locale.toString();
    }

    // Supported language codes
    public static List<String> supportedLanguages = new ArrayList<String>() {{
        add("af");
        add("am");
        add("ar");
        add("az");
        add("be");
        add("bg");
        add("bn");
        add("ca");
        add("cs");
        add("da");
        add("de");
        add("el");
        add("en");
        add("es");
        add("et");
        add("eu");
        add("fa");
        add("fi");
        add("fil");
        add("fr");
        add("gl");
        add("hi");
        add("hr");
        add("hu");
        add("hy");
        add("id");
        add("is");
        add("it");
        add("iw");
        add("ja");
        add("ka");
        add("kk");
        add("km");
        add("kn");
        add("ko");
        add("ky");
        add("lo");
        add("lt");
        add("lv");
        add("mk");
        add("ml");
        add("mn");
        add("mr");
        add("ms");
        add("my");
        add("ne");
        add("nl");
        add("no");
        add("pa");
        add("pl");
        add("pt");
        add("rm");
        add("ro");
        add("ru");
        add("si");
        add("sk");
        add("sl");
        add("sr");
        add("sv");
        add("sw");
        add("ta");
        add("te");
        add("th");
        add("tr");
        add("uk");
        add("vi");
        add("zh");
        add("zu");
    }};

    /**
     * Example: with bindedReward 5 this returns
     * {"code":200,"message":"","data":{"bindedReward":5}}; if JSONObject throws, the hand-built
     * string below has the same fields, differing only in whitespace.
     */
    public static String buildRewardJson() {
        try {
            JSONObject result = new JSONObject();
            result.put("code", 200);
            result.put("message", "");
            JSONObject data = new JSONObject();
            data.put("bindedReward", bindedReward);
            result.put("data", data);
            return result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{\"code\":" + 200 + ",\"message\":\"\",\"data\":{\"bindedReward\": "
                + bindedReward + "}}";
    }

    public static String getBaseUrl() {
        return CheckUtils.isEmpty(baseUrl) ? "https://m-apps.sdk.example/app/" : baseUrl;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isSandbox() {
        // A null environment counts as not sandbox; any name starting with SAND counts as sandbox.
        return environment != null && environment.startsWith("SAND");
    }

    /**
     * One-way flag; nothing here sets it back to false.
     */
    public static void markInitialized() {
        SdkConfig.initialized = true;
    }
}
