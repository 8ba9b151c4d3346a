/*
 * Builds the payment page url and reads the callback type from urls the payment page opens. The
 * url combines SdkConfig's base url, GarveVioOpenSDK's app id and the order parts that purchase
 * left in SdkConfig.extraInfo.
 */
package com.garvevio.opensdk;

import android.net.Uri;

import com.garvevio.opensdk.util.CheckUtils;
import com.garvevio.opensdk.util.SdkConfig;

public class PaymentUtils {
    private static final String CALLBACK_TYPE = "callback_type";

    /**
     * The payment entry page (".../client?...") for the session and product; it also carries the
     * game's order parts held in SdkConfig.extraInfo.
     */
    public static String buildPaymentUrl(String sessionId, String productId, boolean isLandscape) {
        Uri.Builder builder = Uri.parse(SdkConfig.getBaseUrl() + "sdk/pay/client").buildUpon()
                .appendQueryParameter("app_id", GarveVioOpenSDK.getAppId())
                .appendQueryParameter("session_id", sessionId)
                .appendQueryParameter("product_id", productId)
                .appendQueryParameter("orientation", isLandscape ? "landscape" : "portrait")
                .appendQueryParameter("locale", SdkConfig.getLocale());
        String url = builder.build().toString();
        // extraInfo is already encoded, so it is joined unchanged. The builder always adds query
        // parameters, so "&" is the right joiner, e.g.
        // "...&locale=en_US&out_trade_no=game-order-1&extra_info=%7B%7D".
        return CheckUtils.isEmpty(SdkConfig.extraInfo) ? url : url + "&" + SdkConfig.extraInfo;
    }

    /**
     * The callback a page url names in its callback_type parameter; "" when it names none.
     */
    public static String getCallbackType(Uri uri) {
        // A null uri and an absent parameter both give "", so callers can compare strings without
        // null checks.
        String type = uri == null ? null : uri.getQueryParameter(CALLBACK_TYPE);
        return type == null ? "" : type;
    }
}
