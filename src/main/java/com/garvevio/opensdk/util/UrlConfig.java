/*
 * Holds manifest keys, SDK messages and the candidate host lists for production and sandbox.
 * selectUrl picks baseUrl from the active list using the index stored in SdkPreferences.
 * BaseRequest moves that index when a host fails and calls selectUrl again, so after each call
 * baseUrl follows the persisted index, clamped to the list's end.
 */
package com.garvevio.opensdk.util;

import android.os.Environment;

import com.garvevio.opensdk.SdkPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UrlConfig {

    public static final String sdkVersionKey = "sdk_version";
    public static final String forbidVisitorKey = "forbid_visitor";
    public static final String SUCCESS_JSON = "{\"code\":200,\"message\":\"success\"}";

    //Key constant string
    public static final String APP_ID_KEY = "com.garvevio.APP_ID";
    public static final String PUBLIC_KEY_KEY = "com.garvevio.PUBLIC_KEY";
    public static final String ENC_VERSION_KEY = "com.garvevio.ENC_VERSION";
    public static final String CHANNEL_NAME_KEY = "CHANNEL_NAME";

    public static final String MUST_INIT_MESSAGE = "must be invoked after GarveVioOpenSDK.initialize(Context)";
    public static final String MUST_LOGIN_MESSAGE = "must be invoked after GarveVioOpenSDK.getInstance().login()";

    //Exception string
    public static final String APP_ID_MISSING_MESSAGE = "APP_ID not defined. You must provide APP_ID in AndroidManifest.xml.\n"
            + "<meta-data\n"
            + "    android:name=\"com.garvevio.APP_ID\"\n"
            + "    android:value=\"<Your App Id>\" />";
    public static final String PUBLIC_KEY_MISSING_MESSAGE = "PUBLIC_KEY not defined. You must provide PUBLIC_KEY in AndroidManifest.xml.\n"
            + "<meta-data\n"
            + "    android:name=\"com.garvevio.PUBLIC_KEY\"\n"
            + "    android:value=\"<Your public key>\" />\"}";
    public static final String METADATA_ERROR_MESSAGE = "Can\\'t get Application metadata";

    public static final int ENC_VERSION_2 = 2;

    public static String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * Each entry passes through decodeBase64 when the class loads, and the first two depend on
     * isChineseRegion at that moment; selectUrl may later append a custom URL.
     */
    public static List<String> sdkUrls = new ArrayList<String>() {{
        add(SignatureVerifier.decodeBase64(isChineseRegion() ? "" : ""));
        add(SignatureVerifier.decodeBase64(isChineseRegion() ? "" : ""));
        add(SignatureVerifier.decodeBase64(""));
        Logger.log("URL_SDK list = " + this);
    }};

    public static List<String> sandboxUrls = new ArrayList<String>() {{
        add(SignatureVerifier.decodeBase64(isChineseRegion() ? "" : ""));
        add(SignatureVerifier.decodeBase64(isChineseRegion() ? "" : ""));
        add(SignatureVerifier.decodeBase64(""));
        Logger.log("URL_SDK_SANDBOX list = " + this);

    }};

    public static String defaultUrl = SignatureVerifier.decodeBase64("");
    public static String baseUrl;
    public static String fallbackUrl;
    public static String currentUrl;

    public static String getKeyError() {
        return "PUBLIC_KEY not defined. ";
    }

    /**
     * Uses the JVM default locale's country, compared with CN ignoring case.
     */
    public static boolean isChineseRegion() {
        String country = Locale.getDefault().getCountry();
        Logger.log("country = " + country);
        return "CN".equalsIgnoreCase(country);
    }

    public static void selectUrl() {
        //Select URL according to environment variable and index number
        String environment = SdkConfig.getEnvironment();

        try {
            // Turns on logging when a file named zlogfile exists at either checked path; failures
            // here, such as a missing context, are only printed.
            if (new File("/sdcard/zlogfile").exists() || new File(SdkConfig.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/zlogfile").exists()) {
                Logger.enabled = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        //自定义域名
        String customUrl = SdkPreferences.getCustomUrl();
        if(!"".equals(customUrl)){
            // The contains checks keep repeated calls from adding the same custom URL more than
            // once; an empty stored value adds nothing.
            if(!sdkUrls.contains(customUrl)){
                sdkUrls.add(customUrl);
            }
            if(!sandboxUrls.contains(customUrl)){
                sandboxUrls.add(customUrl);
            }
        }

        int idx = SdkPreferences.getUrlIndex();
        List<String> list = SdkConfig.isSandbox() ? sandboxUrls : sdkUrls;
        Logger.log("environment = " + environment + ", urlIndex = " + idx + ", list = " + list);

        // Clamps a stale index, so 5 with a three-entry list becomes 2, and saves the clamped
        // value.
        if(idx > list.size() - 1){
            idx = list.size() - 1;
            SdkPreferences.setUrlIndex(idx);
        }
        // The list here is chosen by the SAND prefix, the same test isSandbox applies to a
        // non-null environment.
        baseUrl = (environment.startsWith("SAND") ? sandboxUrls : sdkUrls).get(idx);
    }
}
