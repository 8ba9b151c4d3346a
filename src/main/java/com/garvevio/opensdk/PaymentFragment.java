/*
 * Shows a web payment page in a dialog's WebView, with its url built from the SdkConfig session
 * id, a product id and the screen orientation. On first creation checkValidity starts payment for
 * a valid session, or runs OrderUtils.checkLogin with a retry count of three before showing an
 * error. shouldOverrideUrl reads each navigation's query to style the view, remember an order id
 * (payFid) for hooked pay pages and react to callback types: success fetches order info and
 * reports onComplete, and cancel reports onCancel. isOnHideClicked records whether closing went
 * through such a reported path, and onDestroy sends onCancel only when it did not. sdkOptions is
 * static, so every instance shares it.
 */
package com.garvevio.opensdk;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.garvevio.opensdk.common.PaymentCallback;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;
import com.garvevio.opensdk.util.CheckUtils;
import com.garvevio.opensdk.util.OrderUtils;
import com.garvevio.opensdk.util.GarveVioLogger;
import com.garvevio.opensdk.util.SdkConfig;
import com.garvevio.opensdk.util.ViewUtils;

import java.util.Locale;
import java.util.Objects;

public class PaymentFragment extends WebViewFragment {

    /**
     * Urls containing this path reset payFid and, with hook=1, carry an order id as their last
     * segment.
     */
    private static final String PAY_PATH = "/sdk/pay/payment/";

    private static final String KEY_DATA = "data";

    /**
     * Static, so it is shared by all instances and kept between shows. It is refreshed from
     * SdkConfig in onActivityCreated, startPayment and onReloadClick, and stays null until the
     * first refresh, which onResume checks.
     */
    private static SdkOptions sdkOptions;

    /**
     * Number of ensureLogin attempts checkValidity makes before it shows the error panel and
     * resets the counter to 0.
     */
    private static final int MAX_AUTH_RETRIES = 3;

    private static final int TRANSPARENT_COLOR = Color.parseColor("#00000000");

    private static final int DIM_COLOR = Color.parseColor("#CC000000");

    /**
     * Receives onComplete, onError or onCancel; it is also set through setPaymentCallback, and
     * every use checks it for null.
     */
    public PaymentCallback mPaymentCallback;

    //预防的情况,登录失败,重试3次
    private int authRetryCount;

    //是否为横屏 landScape
    private boolean isLandScape = false;

    //cancel 是否为自己点的
    private boolean isOnHideClicked;

    //点击此谷歌的商品id
    private String productId;

    /**
     * Order id of the current hooked pay page. onResume and closeDialog query its order only when
     * it is longer than 23 characters. show and each pay-path navigation clear it.
     */
    private String payFid;

    /**
     * The reload is followed by a fresh options read: a valid session then loads a newly built
     * payment url, and an invalid one re-runs login.
     */
    private void onReloadClick(View view) {
        mWebView.reload();

        sdkOptions = SdkConfig.getOptions();
        if (sdkOptions.isValid()) {
            startPayment();
        } else {
            ensureLogin();
        }
        setErrorVisible(false);
    }

    /**
     * Runs only while attached to an activity. Code 8001 clears the session id, hides the panel
     * again and re-runs checkValidity, so the first 8001 with authRetryCount 0 raises the count to
     * 1 and calls ensureLogin.
     */
    private void showError(ResponseThrowable e) {
        try {
            if (getActivity() != null) {
                errorMessage = e.message;
                errorText.setText(e.message);
                setErrorVisible(true);
                //已经登录信息过期
                int errorCode = e.code;
                if (errorCode == 8001) {
                    sdkOptions.setSessionId(null);
                    setErrorVisible(false);
                    checkValidity();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Key-down events and all other keys return false and reach the dialog.
     */
    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Releasing back steps one page back in WebView history, except on urls containing
        // "client?". Otherwise the key is left to the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && canGoBackInWeb()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Installed on the root view in onResume. Back release closes as not-success, so a pending
     * payFid order is checked before dismissing.
     */
    private boolean keyUpBack(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            GarveVioLogger.log("click up back key");
            closeDialog(false);//点击的是自己的取消
            return true;
        }
        return false;
    }


    private void onCloseClick(View v) {
        closeDialog(false);
    }

    /**
     * In landscape both panels get a DIM_COLOR cornerBackground with two 8 dp radii and two zero
     * radii; in portrait they are plain DIM_COLOR.
     */
    private void applyBackground(boolean isLandscape) {
        if (isLandscape) {
            GarveVioLogger.log("ORIENTATION_LANDSCAPE");
            int topRadius = ViewUtils.dpToPx(context, 8.0F);
            mPanelTop.setBackground(ViewUtils.cornerBackground(DIM_COLOR, topRadius, topRadius, 0, 0));
            mPanelBottom.setBackground(ViewUtils.cornerBackground(DIM_COLOR, topRadius, topRadius, 0, 0));
        } else {
            GarveVioLogger.log("ORIENTATION_PORTRAIT");
            //竖屏时候,上下试图背景均为半透明
            mPanelTop.setBackgroundColor(DIM_COLOR);
            mPanelBottom.setBackgroundColor(DIM_COLOR);
        }
    }

    /**
     * With an invalid session, calls at counts 0, 1 and 2 each increment and call ensureLogin. The
     * call at count 3 shows errorMessage, or "Unauthorized" when it is empty, and resets the count
     * to 0.
     */
    private void checkValidity() {
        GarveVioLogger.log("isValid = " + sdkOptions.isValid()
                + ", trAuth = " + authRetryCount
                + ", productId = " + productId);

        if (sdkOptions.isValid()) {
            startPayment();
        } else {
            if (authRetryCount < MAX_AUTH_RETRIES) {
                authRetryCount++;
                ensureLogin();
            } else {
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = "Unauthorized";
                }
                errorText.setText(errorMessage);
                setErrorVisible(true);
                authRetryCount = 0;
            }
        }
    }

    /**
     * False when there is no WebView or current url, or when the url contains "client?", so those
     * pages never step back.
     */
    private boolean canGoBackInWeb() {
        return mWebView != null
                && mWebView.getUrl() != null
                && !mWebView.getUrl().contains("client?")
                && mWebView.canGoBack();
    }

    /**
     * The built url is stored in the field, so it is saved on rotation and reused by the google
     * callback reload.
     */
    private void startPayment() {
        sdkOptions = SdkConfig.getOptions();

        //buildPaymentUrl
        url = PaymentUtils.buildPaymentUrl(sdkOptions.getSessionId(),
                productId, isLandScape);

        reloadUrl(url);
    }

    public static PaymentFragment newInstance() {
        return new PaymentFragment();
    }

    /**
     * Dismisses only a visible dialog; exceptions thrown by dismiss are printed and swallowed.
     */
    private void dismissIfVisible() {
        try {
            if (isVisible()) {
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setPaymentCallback(PaymentCallback paymentCallback) {
        this.mPaymentCallback = paymentCallback;
    }

    /**
     * Delegates to OrderUtils.fetchOrder, which reports through callback.
     */
    public void getOrderInfo(String purchaseId, GarveVioCallback callback) {
        GarveVioLogger.log("getOrderInfo purchaseId = " + purchaseId);
        OrderUtils.fetchOrder(callback, purchaseId);
    }


    /**
     * The transparent, hook and use-custom-tab parameters are read first, and a custom-tab url is
     * consumed before any callback type is checked. Urls that match nothing fall through to the
     * path checks and then to false, so the WebView loads them.
     */
    @Override
    public boolean shouldOverrideUrl(String url) {
        Uri uri = Uri.parse(url);
        GarveVioLogger.log("onWebViewCallBack url  = " + url);
        if (uri != null) {
            String trStr = uri.getQueryParameter("transparent");
            GarveVioLogger.log("transparent = " + trStr);
            // transparent=1 makes the WebView see-through and hides the close button; any other
            // value, or none, dims it and shows the button.
            if ("1".equals(trStr)) {
                //透明
                mWebView.setBackgroundColor(TRANSPARENT_COLOR);
            } else {//半透明
                mWebView.setBackgroundColor(DIM_COLOR);
            }
            mCloseButton.setVisibility("1".equals(trStr) ? View.GONE : View.VISIBLE);

            if (url.contains(PAY_PATH)) {
                payFid = null;
                GarveVioLogger.log("whe hookup has hook = 1: " + uri.getQueryParameter("hook"));
                // The order id is the last path segment: "/sdk/pay/payment/ABC" splits into "",
                // "sdk", "pay", "payment", "ABC", so payFid is "ABC".
                if ("1".equals(uri.getQueryParameter("hook"))) {
                    String path = uri.getPath();
                    String[] parts = path.split("/");
                    payFid = parts[parts.length - 1];
                    GarveVioLogger.log("order id: " + payFid);
                }
            }
            String useCustomTab = uri.getQueryParameter("use-custom-tab");
            if ("1".equals(useCustomTab)) {
                GarveVioLogger.log("需要使用CustomTab打开: " +url);
                ViewUtils.openUrl(activity, url);
                return true;
            }
        } else {
            mCloseButton.setVisibility(View.GONE);
        }

        //判断参数
        String payCallbackType = PaymentUtils.getCallbackType(uri);
        switch (payCallbackType) {
            // A success url with a message counts as failure code 10003. With a callback set,
            // onError is sent and the dialog stays open; without one the dialog closes as success.
            case "callback_type_payment_success"://支付成功
                String msg = uri.getQueryParameter("message");
                if (!TextUtils.isEmpty(msg)) {
                    ResponseThrowable responseThrowable = new ResponseThrowable(
                            10003, msg);
                    if (mPaymentCallback != null) {
                        mPaymentCallback.onError(responseThrowable.toString());
                    } else {
                        closeDialog(true);
                    }
                } else {
                    // The order_id order is fetched. On success the dialog closes and onComplete
                    // follows; on error it closes, showError runs and onError follows.
                    // closeDialog(true) keeps onDestroy from adding onCancel.
                    setErrorVisible(false);
                    String purchaseId = uri.getQueryParameter("order_id");//参数名：order_id
                    GarveVioLogger.log("purchaseID= " + purchaseId);
                    GarveVioCallback callback = new GarveVioCallback() {
                        @Override
                        public void onSuccess(String response) {
                            PaymentFragment.this.closeDialog(true);
                            if (mPaymentCallback != null) {
                                mPaymentCallback.onComplete(response);
                            }
                        }

                        @Override
                        public void onError(String error) {
                            PaymentFragment.this.closeDialog(true);
                            ResponseThrowable responseThrowable = new ResponseThrowable(error);
                            PaymentFragment.this.showError(responseThrowable);
                            if (mPaymentCallback != null) {
                                mPaymentCallback.onError(error);
                            }
                        }
                    };
                    getOrderInfo(purchaseId, callback);
                    return true;
                }
                return false;
            // onCancel is sent here, and closeDialog(true) marks the close as reported, so
            // onDestroy does not send a second onCancel.
            case "callback_type_payment_canceled"://用户取消支付

                if (mPaymentCallback != null) {
                    mPaymentCallback.onCancel();
                }
                closeDialog(true);
                return false;
            // product_id is only stored and this.url, the last built url, is reloaded; the new id
            // reaches the page the next time startPayment builds a url.
            case "callback_type_payment_google"://谷歌特殊支付回调
                productId = uri.getQueryParameter("product_id");
                reloadUrl(this.url);
                return false;
        }

        if (!CheckUtils.isExcluded(uri)) {
            String path = uri.getPath();
            GarveVioLogger.log("path = " + path);
            // Closes as not-success, so a pending payFid order is still checked.
            if (path.contains("/payment/close")) {//关闭 payment页面
                closeDialog(false);
                return true;
            }
            // Images are opened externally and also left for the WebView, since false is returned.
            if (path.toLowerCase(Locale.ROOT).endsWith(".png") || path.toLowerCase(Locale.ROOT).endsWith(".jpg")) {
                GarveVioLogger.log("圖片，下載它: " + url);
                ViewUtils.openUrl(activity, url);
                return false;
            }
        }
        return false;
    }

    void reloadUrl(String url) {
        GarveVioLogger.log("onReLoadUrl url: " + url);
        mWebView.loadUrl(url);
    }

    /**
     * success goes into isOnHideClicked, which onDestroy reads. A not-success close with payFid
     * longer than 23 characters queries the order first. On success it reports onComplete, marks
     * the close as reported and dismisses. On error it dismisses with the flag still false, so
     * onDestroy sends onCancel. A 23-character or null payFid dismisses at once.
     */
    public void closeDialog(boolean success) {
        GarveVioLogger.log("closeDialog 里面, jumpOnCancel =" + success + ", mPayFid = " + payFid);
        isOnHideClicked = success;

        if (!success && payFid != null && payFid.length() > 23) {
            GarveVioCallback callback = new GarveVioCallback() {
                @Override
                public void onSuccess(String response) {
                    if (mPaymentCallback != null) {
                        mPaymentCallback.onComplete(response);
                    }
                    isOnHideClicked = true;
                    PaymentFragment.this.dismissIfVisible();
                }

                @Override
                public void onError(String error) {
                    GarveVioLogger.logError("closeDialog nothing todo: " + error);
                    //GarveVio 不做处理
                    PaymentFragment.this.dismissIfVisible();
                }
            };
            getOrderInfo(payFid, callback);
        } else {
            this.dismissIfVisible();
        }
    }

    /**
     * Clears payFid so an order from an earlier display is not queried.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        payFid = null;
        GarveVioLogger.log("in PaymentFragment");
        super.show(manager, tag);
    }

    /**
     * The check runs only when the options and user id are present. On success, payment starts if
     * the fragment is still attached. On error, the session id is cleared and showError decides
     * whether to retry.
     */
    protected void ensureLogin() {
        GarveVioLogger.log("UserId = " + sdkOptions.getUserId());
        if (sdkOptions != null && sdkOptions.getUserId() != null) {
            GarveVioCallback callback = new GarveVioCallback() {
                @Override
                public void onSuccess(String response) {
                    //检查
                    if (PaymentFragment.this.getActivity() != null) {
                        PaymentFragment.this.startPayment();
                    }

                }

                @Override
                public void onError(String message) {
                    if (sdkOptions != null) {
                        sdkOptions.setSessionId(null);
                    }
                    PaymentFragment.this.showError(new ResponseThrowable(message));
                }
            };
            OrderUtils.checkLogin(callback);
        }
    }

    /**
     * Read by startPayment when it builds the url, so it must be set before the first build to
     * appear in it.
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Orientation is recorded before checkValidity because startPayment uses isLandScape. A
     * restored state reloads the saved url with no validity check. The close button stays hidden
     * until a navigation without transparent=1 shows it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GarveVioLogger.log("onActivityCreated: " + payFid);
        isLandScape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (savedInstanceState != null) {
            url = savedInstanceState.getString(KEY_DATA);
            reloadUrl(url);
        } else {//第一次
            sdkOptions = SdkConfig.getOptions();
            checkValidity();
        }
        mReloadButton.setOnClickListener(this::onReloadClick);
        if (getDialog() != null) {
            getDialog().setOnKeyListener((DialogInterface dialog, int keyCode, KeyEvent event) -> onDialogKey(dialog, keyCode, event));
        }
        isOnHideClicked = false;
        applyBackground(isLandScape);

        mCloseButton.setVisibility(View.GONE);//首次打开时隐藏关闭按钮
        mCloseButton.setOnClickListener((view) -> onCloseClick(view));
    }

    /**
     * Only backgrounds change; the loaded page keeps its url, and the new orientation is used by
     * the next startPayment.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GarveVioLogger.log("dev onConfigurationChanged： " + newConfig.orientation);
        //判断方向变换,上下试图背景色的变换
        isLandScape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        applyBackground(isLandScape);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
    }

    /**
     * The WebView is blanked before being destroyed. onCancel is sent only when no reported close
     * set isOnHideClicked, and the flag is then reset for the next show.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        GarveVioLogger.log("??mPaymentCallback = " + mPaymentCallback + ", isOnHideClicked = " + isOnHideClicked);
        if (mWebView != null) {
            mWebView.loadUrl("about:blank");
            mWebView.destroy();
        }
        if (mPaymentCallback != null && !isOnHideClicked) {
            mPaymentCallback.onCancel();
        }
        isOnHideClicked = false;
    }

    /**
     * An invalid session calls ensureLogin directly, outside the retry counter. A pending payFid
     * longer than 23 characters is queried: success closes and reports onComplete, and an error is
     * only logged, so the dialog stays open. The root view is then made focusable and focused so
     * keyUpBack receives the back key; requireNonNull throws when there is no view.
     */
    @Override
    public void onResume() {
        super.onResume();
        GarveVioLogger.log("onResume isValid() = " + (sdkOptions != null && sdkOptions.isValid())
                + ", mPayFid = " + payFid);

        if (sdkOptions != null && !sdkOptions.isValid()) {
            ensureLogin();
        }

        if (payFid != null && payFid.length() > 23) {
            GarveVioCallback payCallback = new GarveVioCallback() {
                @Override
                public void onSuccess(String response) {
                    PaymentFragment.this.closeDialog(true);
                    if (mPaymentCallback != null) {
                        mPaymentCallback.onComplete(response);
                    }
                }

                @Override
                public void onError(String error) {
                    GarveVioLogger.logError("onResume nothing todo: " + error);
                }
            };
            getOrderInfo(this.payFid, payCallback);
        }
        View view = Objects.requireNonNull(getView());
        view.setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((View v, int keyCode, KeyEvent event) -> keyUpBack(v, keyCode, event));
    }

    /**
     * Saves the current url so the restore branch of onActivityCreated reloads it instead of
     * rebuilding it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_DATA, url);
    }
}
