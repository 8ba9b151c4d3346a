/*
 * Runs a web-based sign-in page inside a dialog's WebView and reports the outcome to the
 * registered callback once, when the fragment is destroyed. It starts in one of three ways: from
 * passed-in arguments (a page url plus an earlier JSON response), from a url saved across
 * recreation, or from a fresh HttpClient login request. shouldOverrideUrl intercepts navigations.
 * Third-party sign-in links open outside the dialog and set needCheck, so the next onResume polls
 * login with the stored token. Result and transit links fetch the final result. Both paths store
 * userResponse and then either load a bind-email page or dismiss. onDestroy turns a set
 * userResponse into onSuccess and a null one into onError code 1009.
 */
package com.garvevio.opensdk;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.http.HttpClient;
import com.garvevio.opensdk.util.CheckUtils;
import com.garvevio.opensdk.util.GarveVioLogger;
import com.garvevio.opensdk.util.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends WebViewFragment {

    /**
     * Bundle key under which onSaveInstanceState stores the current url and onActivityCreated
     * reads it back.
     */
    private static final String loginDataKey = "login_data";

    //登录界面回调
    private GarveVioCallback callback;

    /**
     * Token from the latest login response. requestLoginToken empties it before sending, and
     * checkLoginResult only polls while CheckUtils.isValid accepts it.
     */
    private String loginToken = "";

    /**
     * JSON string passed to callback.onSuccess in onDestroy; null there means onError is reported
     * instead. It is nulled before every result fetch, so an earlier user is not reported if the
     * fetch fails.
     */
    private String userResponse;

    //是否需要检查，回到界面的时候检查
    private boolean needCheck = false;

    /**
     * Arguments are attached only when both url and response pass CheckUtils.isValid; otherwise
     * onActivityCreated starts a new token request. The url is copied into the response JSON as
     * bindEmailUrl, so response {"id":1} with url U is stored as {"id":1,"bindEmailUrl":U}. If the
     * response does not parse, it is stored unchanged.
     */
    public static LoginFragment newInstance(String url, String response) {
        LoginFragment fragment = new LoginFragment();

        if (CheckUtils.isValid(url) && CheckUtils.isValid(response)) {
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            //添加bindEmailUrl到user中
            JSONObject json = null;
            try {
                json = new JSONObject(response);
                json.put("bindEmailUrl", url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bundle.putString("response", json != null ? json.toString() : response);
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    /**
     * A restored state reloads the saved url without any network request. Arguments load their url
     * with userResponse preset. No arguments means userResponse is cleared and a token request
     * starts. Listeners and backgrounds are set after every branch.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            url = savedInstanceState.getString(loginDataKey);
            loadPage(url);
        } else {
            Bundle arguments = getArguments();
            if (arguments == null) {
                userResponse = null;
                requestLoginToken();
            } else {
                url = arguments.getString("url");
                userResponse = arguments.getString("response");
                GarveVioLogger.log("mUserResponse = " + userResponse);
                loadPage(url);
            }
        }
        // Reload retries the current page when a url is known; otherwise it restarts the token
        // request, because a failed first request leaves nothing to reload.
        mReloadButton.setOnClickListener(this::onReloadClick);
        // Every back key event is consumed, so the dialog cannot be cancelled with back and closes
        // only through the close button or the flow itself.
        if (getDialog() != null) {
            getDialog()
                    .setOnKeyListener(
                            (DialogInterface dialog, int keyCode, KeyEvent event) ->
                                    isBackKey(dialog, keyCode, event));
        }
        // WebView and both panels share one 8 dp rounded background in translucent black (ARGB
        // 0xCC000000).
        mWebView.setBackground(ViewUtils.createRoundedDrawable(0xCC000000, ViewUtils.dpToPx(context, 8.0F)));
        mPanelTop.setBackground(ViewUtils.createRoundedDrawable(0xCC000000, ViewUtils.dpToPx(context, 8.0F)));
        mPanelBottom.setBackground(ViewUtils.createRoundedDrawable(0xCC000000, ViewUtils.dpToPx(context, 8.0F)));

        mCloseButton.setOnClickListener((view) -> onCloseClick(view));
    }

    /**
     * The container is resized to 300x300 dp in landscape and to 300x458 dp in any other
     * orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GarveVioLogger.log("dev onConfigurationChanged: " + newConfig.orientation);
        LinearLayout.LayoutParams layoutParams;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            GarveVioLogger.log("ORIENTATION_LANDSCAPE");
            layoutParams = new LinearLayout.LayoutParams(
                    ViewUtils.dpToPx(context, 300.0F),
                    ViewUtils.dpToPx(context, 300.0F));
        } else {
            GarveVioLogger.log("ORIENTATION_PORTRAIT");
            layoutParams = new LinearLayout.LayoutParams(
                    ViewUtils.dpToPx(context, 300.0F),
                    ViewUtils.dpToPx(context, 458.0F));
        }
        mContainer.setLayoutParams(layoutParams);
    }

    /**
     * The WebView is pointed at about:blank before being destroyed. Because the callback fires
     * here, a dismiss after success, the close button and any other teardown all end in exactly
     * one callback call.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        GarveVioLogger.log("onDestroy in LoginFragment,  " + this.userResponse);
        if (mWebView != null) {
            mWebView.loadUrl("about:blank");
            mWebView.destroy();
        }
        if (callback != null) {
            if (userResponse != null) {
                callback.onSuccess(userResponse);
            } else {
                callback.onError(new ResponseThrowable(1009, "login canceled!").toString());
            }
        }
    }

    /**
     * Needed for the return from the external browser opened by a third-party link;
     * checkLoginResult does nothing unless that link set needCheck.
     */
    @Override
    public void onResume() {
        super.onResume();
        GarveVioLogger.log("onResume!");

        checkLoginResult();
    }

    /**
     * Returning true consumes the url; excluded uris and unmatched paths return false, so the
     * WebView loads them itself. Matching uses contains on the path, so the first matching branch
     * wins.
     */
    @Override
    public boolean shouldOverrideUrl(String url) {
        Uri uri = Uri.parse(url);
        GarveVioLogger.log("url  = " + url);
        if (!CheckUtils.isExcluded(uri)) {
            String path = uri.getPath();
            // Sign-in continues outside the app. needCheck makes the next onResume ask the server
            // with loginToken.
            if (path.contains("/connection/sdk/third")) {
                setErrorVisible(false);
                needCheck = true;

                ViewUtils.openUrl(activity, url);

                return true;
            } else if (path.contains("/connection/sdk/result")) {
                setErrorVisible(false);
                userResponse = null;
                checkResult(url);

                return true;
            } else if (path.contains("/transit")) {
                // A transit url carries the real result url in its "r" query parameter, which is
                // what checkResult fetches.
                String realUrl = uri.getQueryParameter("r");
                setErrorVisible(false);
                GarveVioLogger.log("realUrl = " + realUrl);
                userResponse = null;
                checkResult(realUrl);

                return true;
            } else if (path.contains("/terms") || path.contains("/privacy")) {
                ViewUtils.openUrl(activity, url);
                return true;
            }
        }
        return false;
    }


    /**
     * needCheck is cleared before the request so repeated resumes do not send duplicate polls.
     * loginToken and url are overwritten from data even when optString yields an empty string. A
     * SUCCESS type with a valid result either loads result.bindEmailUrl, keeping result as
     * userResponse so a later close still succeeds, or ends the flow by dismissing. Any other
     * type, or a missing result, loads data.url. A response without data changes nothing. Parse
     * and network errors show the error panel.
     */
    private void checkLoginResult() {
        GarveVioLogger.log("checkLoginResult: " + loginToken + ", needCheck " + needCheck);
        if (needCheck && CheckUtils.isValid(loginToken)) {
            needCheck = false;
            HttpClient.getInstance().login(loginToken, new GarveVioCallback() {
                @Override
                public void onSuccess(String response) {
                    GarveVioLogger.log("connectionStart " + response);
                    try {
                        JSONObject root = new JSONObject(response);
                        JSONObject data = root.optJSONObject("data");
                        if (data != null) {
                            loginToken = data.optString("loginToken");
                            url = data.optString("url");

                            if ("SUCCESS".equals(data.optString("type"))) {
                                //账号成功登陆
                                JSONObject result = data.optJSONObject("result");
                                if (CheckUtils.isValid(result)) {
                                    //检查是否需要绑定邮箱
                                    String bindEmailUrl = result.optString("bindEmailUrl");
                                    if (CheckUtils.isValid(bindEmailUrl)) {
                                        //绑定邮箱
                                        url = bindEmailUrl;
                                        userResponse = result.toString();
                                        loadPage(url);
                                    } else {
                                        //登陆流程结束
                                        userResponse = result.toString();
                                        dismissIfVisible();
                                    }
                                } else {
                                    //异常
                                    url = data.optString("url");
                                    loadPage(url);
                                }
                            } else {
                                //请求地址
                                url = data.optString("url");
                                loadPage(url);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorMessage = e.getMessage();
                        setErrorVisible(true);
                    }
                }

                @Override
                public void onError(String message) {
                    GarveVioLogger.log(" onResume onError: " + message);
                    errorMessage = message;
                    setErrorVisible(true);
                }
            });
        }
    }

    /**
     * The data object becomes userResponse before the bind-email check, so even while the
     * bind-email page is shown, closing reports success. getJSONObject throws when "data" is
     * absent, and that case reaches the error panel through the catch.
     */
    private void checkResult(String realUrl) {
        HttpClient.getInstance().fetchResult(realUrl, new GarveVioCallback() {
            @Override
            public void onSuccess(String response) {
                GarveVioLogger.log("checkResult： get SDK result success: " + response);
                JSONObject data = null;
                try {
                    data = new JSONObject(response).getJSONObject("data");
                    final String bindEmailUrl = data.optString("bindEmailUrl");
                    userResponse = data.toString();
                    if (CheckUtils.isValid(bindEmailUrl)) {
                        url = bindEmailUrl;
                        loadPage(bindEmailUrl);
                    } else {
                        dismissIfVisible();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                    setErrorVisible(true);
                }
            }

            @Override
            public void onError(String error) {
                GarveVioLogger.log("get SDK result error:  " + error);
                errorMessage = error;
                setErrorVisible(true);
            }
        });
    }

    /**
     * The error panel is hidden after either retry path.
     */
    private void onReloadClick(View view) {
        if (url != null) {
            mWebView.reload();
        } else {
            requestLoginToken();
        }
        setErrorVisible(false);
    }

    /**
     * Returns true for both the down and the up event of the back key; every other key is left to
     * the dialog.
     */
    private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true; // consumed
        }
        return false;
    }

    private void onCloseClick(View view) {
        dismissIfVisible();
    }

    /**
     * Dismisses only a visible dialog; any exception thrown by dismiss is printed and swallowed.
     */
    public void dismissIfVisible() {
        try {
            if (isVisible()) {
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new session by sending an empty token. The response's loginToken and url are
     * stored. When data is missing, a network message is set. The page loads if url is non-null;
     * otherwise the error panel is shown.
     */
    private void requestLoginToken() {
        loginToken = "";
        HttpClient.getInstance().login(loginToken, new GarveVioCallback() {
            @Override
            public void onSuccess(String response) {
                GarveVioLogger.log("connectionStart " + response);
                try {
                    JSONObject root = new JSONObject(response);
                    JSONObject data = root.optJSONObject("data");
                    if (data != null) {
                        loginToken = data.optString("loginToken");
                        url = data.optString("url");
                    } else {
                        errorMessage = "Network problem. Please retry.";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
                if (url != null) {
                    loadPage(url);
                } else {
                    setErrorVisible(true);
                }
            }

            @Override
            public void onError(String message) {
                GarveVioLogger.log("connectionStart onError: " + message);
                errorMessage = message;
                setErrorVisible(true);
            }
        });
    }

    /**
     * Single entry for pages the fragment itself loads; url must already be assigned by the caller
     * if it should survive recreation.
     */
    void loadPage(String url) {
        GarveVioLogger.log("webview start load url = " + url);
        mWebView.loadUrl(url);
    }

    public void setCallback(GarveVioCallback callback) {
        this.callback = callback;
    }

    /**
     * Only the url survives recreation; loginToken, needCheck and userResponse are rebuilt from
     * scratch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(loginDataKey, url);//记录登录界面url,以便恢复登录界面
    }
}
