/*
 * Connects a Unity game to the GarveVio SDK through static methods, each passing
 * UnityPlayer.currentActivity to the SDK and reporting back through BSGameSdkCallBack under a tag
 * such as "login" or "pay". init has to succeed first, because its success callback stores the SDK
 * handle that login, pay, logout and queryGoogleSku check before acting. Login, purchase and
 * product responses are unwrapped with getDataFromResponse, parsed as JSON and reduced to small
 * result objects. A purchase is consumed before success is reported. Product prices are narrowed
 * to the currency chosen from the device locale, and many other public methods have empty bodies.
 */
package com.jalvono.elf.sdk;

import android.util.Log;

import com.garvevio.opensdk.GarveVioOpenSDK;
import com.garvevio.opensdk.common.PaymentCallback;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge to the GarveVio SDK. Every result goes to BSGameSdkCallBack as (tag, code, message);
 * success paths here pass 10010 and failure paths pass 200.
 */
public class BSGameSdkCenter {
    /**
     * Assigned only when initialize succeeds; login, pay, logout and queryGoogleSku do nothing
     * while it is still null.
     */
    private static GarveVioOpenSDK sharedInstance;
    /**
     * The outcome arrives later through the callback, so the game has to wait for the "init"
     * result before login or pay will do anything.
     */
    public static void init(String appId) {
        GarveVioOpenSDK.initialize(new GarveVioCallback() {

            @Override
            public void onSuccess(String response) {
                // The handle is set only on success; on error it keeps its earlier value.
                sharedInstance = GarveVioOpenSDK.getInstance();
                BSGameSdkCallBack.callback("init",10010,"init gamesdk success");
            }

            @Override
            public void onError(String error) {
                BSGameSdkCallBack.callback("init",200,error);
            }
        },UnityPlayer.currentActivity);
    }

    public static void login() {
        if (null != sharedInstance) {
            // On success the game receives JSON holding uid, username and the whole raw SDK
            // response under access_token, not only the unwrapped data.
            sharedInstance.login(new GarveVioCallback() {
                @Override
                public void onSuccess(String response) {
                    Log.w("sdk login","login success");
                    JSONObject jsonObj = null;
                    try {
                        String userInfoData = GarveVioOpenSDK.getDataFromResponse(response);
                        Log.w("sdk getDataFromResponse",userInfoData);
                        jsonObj = new JSONObject(userInfoData);
                        String uid = jsonObj.getString("user_id");
                        String username = jsonObj.getString("user_id");
                        Boolean isAnonymous = jsonObj.getBoolean("is_anonymous");
                        JSONObject resultObject = new JSONObject();
                        // Put failures are swallowed here, so the callback still goes out with
                        // whichever fields were added.
                        try {
                            resultObject.put("uid",uid);
                            resultObject.put("username",username);
                            resultObject.put("access_token",response);
                        } catch (JSONException e) {
                        }
                        Log.w("sdk callback","uid: " + uid);
                        BSGameSdkCallBack.callback("login",10010,resultObject.toString());
                    } catch (JSONException e) {
                        // Reached when the unwrapped data is not a JSON object, or when user_id or
                        // is_anonymous is missing or of the wrong type; the parser's message
                        // becomes the failure text.
                        BSGameSdkCallBack.callback("login",200,e.getMessage());
                    }
                    // Runs after the login result has been sent, whether parsing succeeded or not.
                    // Both of its callbacks are empty, so its outcome reaches neither the game nor
                    // the log.
                    sharedInstance.restorePurchases(new GarveVioCallback() {

                        @Override
                        public void onSuccess(String response) {
                        }

                        @Override
                        public void onError(String error) {
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    Log.w("sdk login",error);
                    BSGameSdkCallBack.callback("login",200,error);
                }
            },UnityPlayer.currentActivity);
        }
    }

    /**
     * The SDK receives productId, outTradeNo and extraInfo, a JSON string of role name, role id,
     * role level, server and extension info. roleId is turned into text, so 42 is sent as "42".
     */
    public static void pay(String productId,long roleId,String roleName,String roleLevel,String productName,String productDesc,String serverId, int price,String outTradeNo,String userId,String extensionInfo,String productInfo) {
        if (sharedInstance != null) {
            JSONObject extraInfo = new JSONObject();
            try {
                extraInfo.put("RoleName",roleName);
                extraInfo.put("RoleId",roleId + "");
                extraInfo.put("RoleLevel",roleLevel);
                extraInfo.put("ServerId",serverId);
                extraInfo.put("ExtensionInfo",extensionInfo);
            } catch (JSONException e) {
            }

            // Error and cancel both report failure as JSON carrying the caller's outTradeNo, so
            // the game can tell which order failed.
            sharedInstance.purchase(new PaymentCallback() {
                @Override
                public void onComplete(String response) {
                    String purchaseInfo = GarveVioOpenSDK.getDataFromResponse(response);
                    try {
                        JSONObject purchase = new JSONObject(purchaseInfo);
                        String transactionId = purchase.getString("purchase_id");
                        String token = purchase.getString("token");
                        JSONObject resultObject = new JSONObject();
                        resultObject.put("bs_trade_no",transactionId);
                        // This field takes the purchase data's product_id, unlike the error and
                        // cancel paths below, which echo the caller's outTradeNo.
                        resultObject.put("out_trade_no",purchase.getString("product_id"));
                        // transactionId是消耗此次购买行为的ID，调用consume接口以通知qoo平台购买行为已完成。
                        Log.w("pay purchase",transactionId);
                        // Success is reported only after consume succeeds. If consume fails, the
                        // game gets a failed "pay" carrying the SDK's message, even though the
                        // purchase itself completed.
                        GarveVioOpenSDK.getInstance().consume(new GarveVioCallback() {
                            @Override
                            public void onSuccess(String s) {
                                BSGameSdkCallBack.callback("pay",10010,resultObject.toString());
                            }

                            @Override
                            public void onError(String s) {
                                BSGameSdkCallBack.callback("pay",200,s);
                            }
                        }, transactionId, token);
                    } catch (JSONException e) {
                        // A missing purchase_id, token or product_id key ends up here before
                        // consume is called, so the purchase is left unconsumed.
                        BSGameSdkCallBack.callback("pay",200,e.getMessage());
                    }

                }

                @Override
                public void onError(String error) {
                    Log.w("pay purchase error",error);
                    JSONObject message = new JSONObject();
                    try {
                        message.put("message",error);
                        message.put("out_trade_no",outTradeNo);
                        BSGameSdkCallBack.callback("pay",200,message.toString());
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onCancel() {
                    JSONObject message = new JSONObject();
                    try {
                        message.put("message","cancel");
                        message.put("out_trade_no",outTradeNo);
                        // Cancellation uses the failure code and the fixed message "cancel", which
                        // tells it apart from SDK errors.
                        BSGameSdkCallBack.callback("pay",200,message.toString());
                    } catch (JSONException e) {
                    }
                }
            },UnityPlayer.currentActivity, productId,outTradeNo,extraInfo.toString());
        }
    }

    public static void logout() {
        if (null != sharedInstance) {
            // Unlike the other SDK calls, logout is given the activity's base context rather than
            // the activity itself.
            sharedInstance.logout(new GarveVioCallback() {
                @Override
                public void onSuccess(String response) {
                    JSONObject logoutInfo = new JSONObject();
                    try {
                        logoutInfo.put("userLogout","true");
                    } catch (JSONException e) {
                    }
                    // The result is {"userLogout":"true"}, where the value is the string "true"
                    // and not a JSON boolean.
                    BSGameSdkCallBack.callback("logout",10010,logoutInfo.toString());
                }

                @Override
                public void onError(String error) {
                    BSGameSdkCallBack.callback("logout",200,error);
                }
            },UnityPlayer.currentActivity.getBaseContext());
        }
    }
    /**
     * Empty body, like the other no-argument hooks from here down to getSdkType: each returns at
     * once and sends nothing to BSGameSdkCallBack.
     */
    public static void exit() {
    }

    public static void showFloatMenu() {
    }

    public static void hideFloatMenu() {
    }

    public static void showToast(String msg) {
        try {
            // Any Throwable is dropped, so a failed toast never reaches the caller.
            android.widget.Toast.makeText(UnityPlayer.currentActivity, msg, android.widget.Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {}
    }

    public static void checkLogin() {
    }

    public static void getChannelID() {
    }

    public static void getChannelId() {
    }

    public static void isRealNameAuth() {
    }

    public static void getUserInfo() {
    }

    public static void getFingerprint() {
    }

    public static void getSdkType() {

    }

    /**
     * These role, zone and analytics hooks, down to trackAdjustPayEvent, also have empty bodies
     * and ignore their arguments.
     */
    public static void createRole(String roleId,String levelId) {
    }

    public static void notifyZone(String regionId,String regionName,String areaId,String areaName) {
    }

    public static void FacebookEventLog(String eventName,String json) {
    }

    public static void firebaseLogEvent(String eventName,String params_json) {
    }

    public static void trackAdjustEvent(String eventToken) {
    }

    public static void trackAdjustPayEvent(String publicKey,String orderID,double price,String currency) {
    }

    /**
     * Sends the "skuInfo" tag a JSON array with one object per product, in the order the SDK
     * returns them. Before sharedInstance is set, it returns without any callback.
     */
    public static void queryGoogleSku(String productIdsJson) {
        if (null == sharedInstance) {
            return;
        }
        // The currency is fixed once, before the query, so every product in one response is priced
        // in the same currency.
        String localCurrency = getLocalCurrency();
        sharedInstance.queryProducts(new GarveVioCallback() {
            @Override
            public void onSuccess(String response) {
                String data = GarveVioOpenSDK.getDataFromResponse(response);
                JSONArray arr;
                try {
                    arr = new JSONArray(data);
                    JSONArray realPriceArr = new JSONArray();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject productItem = arr.getJSONObject(i);
                        JSONObject newProperty = new JSONObject();
                        newProperty.put("product_id", productItem.getString("product_id"));
                        JSONArray priceList = productItem.getJSONArray("price");
                        //获取本机货币数额
                        for (int j = 0; j < priceList.length(); j++) {
                            JSONObject p = priceList.getJSONObject(j);
                            String currency = p.getString("currency");
                            // Exactly one currency from getLocalCurrency can match. A product
                            // without it is sent with product_id only, with no amount or currency.
                            if (!currency.equals(localCurrency)) {
                                continue;
                            }
                            // Only HKD, TWD, MOP or USD can reach this switch, so the default case
                            // serves only USD. Example: under a TW locale, the entry
                            // {"currency":"TWD","amount":"150.00"} becomes amount "NT$150" with
                            // currency "TWD".
                            switch (currency) {
                                case "HKD":
                                    newProperty.put("amount", getAmount("HK$", p.getString("amount")));
                                    newProperty.put("currency", currency);
                                    break;
                                case "TWD":
                                    newProperty.put("amount", getAmount("NT$", p.getString("amount")));
                                    newProperty.put("currency", currency);
                                    break;
                                case "MOP":
                                    newProperty.put("amount", getAmount("MOP$", p.getString("amount")));
                                    newProperty.put("currency", currency);
                                    break;
                                default:
                                    newProperty.put("amount", getAmount("$", p.getString("amount")));
                                    newProperty.put("currency", "USD");
                                    break;
                            }
                            // Scanning stops at the first matching entry, so a later duplicate
                            // entry for the same currency is ignored.
                            break;
                        }
                        realPriceArr.put(newProperty);
                    }
                    BSGameSdkCallBack.callback("skuInfo", 10010, realPriceArr.toString());
                } catch (JSONException e) {
                    // One malformed product or price entry discards the whole array. The error is
                    // only logged, and no "skuInfo" callback is sent.
                    Log.e("SDK queryProductsInfo: ",e.getMessage());
                }
            }

            @Override
            public void onError(String s) {
                // A query error is only logged, so the game gets no "skuInfo" callback in this
                // case either.
                Log.w("SDK queryProductsInfo: ",s);
            }
        });
    }

    /**
     * Reads Locale.getDefault at each call and maps its country code: "HK" gives HKD, "TW" gives
     * TWD, "MO" gives MOP, and any other country, such as "JP", gives USD. A locale change between
     * queries therefore changes which prices are picked.
     */
    private static String getLocalCurrency() {
        Locale locale = Locale.getDefault();
        String countryId = locale.getCountry();
        String localCurrency;
        switch (countryId) {
            case "HK":
                localCurrency = "HKD";
                break;
            case "TW":
                localCurrency = "TWD";
                break;
            case "MO":
                localCurrency = "MOP";
                break;
            default:
                localCurrency = "USD";
                break;
        }

        return localCurrency;
    }

    /**
     * Drops a trailing ".00" and prefixes the symbol. For "30.00" the length is 5, so index is 2
     * and the result is "HK$30". "4.99" and "30.50" are kept whole, giving "$4.99" and "$30.50".
     * The ".00" suffix ensures a length of at least 3, so Math.max never changes the index.
     */
    private static String getAmount(String currencySymbol, String amount) {
        if (amount.endsWith(".00")) {
            int index = amount.length() - 3;
            index = Math.max(index, 0);
            return currencySymbol + amount.substring(0, index);
        }else {
            return (currencySymbol + amount);
        }
    }

    /**
     * This hook and every one after it, down to stopHeartBeat, has an empty body: calls return at
     * once with no callback.
     */
    public static void openQuickServiceChat() {

    }

    public static void showAgreementWithLicence() {
    }

    public static void showAgreementWithPrivacy() {
    }

    public static void accountProtect() {
    }

    public static void showWebContainer(String title, boolean closeBtnEnable, String hosturl, boolean clearCookie) {
    }

    public static void scanQRCode() {
    }

    public static void closeAccountWithUserInfo(String messageBody) {
    }

    public static void showGeetestView() {
    }

    public static void startHeartBeat() {
    }

    public static void stopHeartBeat() {
    }
}
