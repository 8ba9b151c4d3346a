/*
 * Base for the SDK's web dialogs. onCreateView builds a WebPaymentView, copies its parts into
 * fields, enables JavaScript and installs a WebViewClient. That client sends link navigation to
 * the subclass's shouldOverrideUrl and toggles the progress and error panels. onAttach must have
 * run first, since onCreateView builds the view from context.
 */
package com.garvevio.opensdk;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvevio.opensdk.view.CloseIconView;
import com.garvevio.opensdk.view.WebPaymentView;

/**
 * A dialog holding one WebPaymentView. Every url its pages open goes to shouldOverrideUrl; the
 * progress overlay shows while a page loads and the error layout when it fails.
 */
public abstract class WebViewFragment extends DialogFragment {
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView reads context.
     */
    protected Context context;
    protected Activity activity;
    protected String url;
    protected String errorMessage;
    protected TextView errorText;
    protected boolean created;
    protected WebView mWebView;
    protected RelativeLayout mContainer;
    protected View mPanelTop;
    protected View mPanelBottom;
    protected Button mReloadButton;
    protected CloseIconView mCloseButton;

    /**
     * True when the url is handled here and the WebView must not load it.
     */
    public abstract boolean shouldOverrideUrl(String url);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The second argument is true only for PaymentFragment, so the view can differ for payment
        // dialogs.
        WebPaymentView view = new WebPaymentView(context, this instanceof PaymentFragment);
        mWebView = view.getWebView();
        mContainer = view.getRelativeLayout();
        mPanelTop = view.getPbBar();
        mPanelBottom = view.getLayoutError();
        mReloadButton = view.getBtnRetry();
        mCloseButton = view.getClose();
        errorText = view.getTvError();
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only this url overload is overridden. WebViewClient's default request-based
                // overload delegates to it, so both kinds of navigation end up in
                // shouldOverrideUrl.
                return shouldOverrideUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The progress panel shows at every page start and hides at every finish,
                // including pages that then fail, so after an error only the error layout stays
                // visible.
                mPanelTop.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mPanelTop.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the error layout; a failed image or script inside
                // a page is ignored. String.valueOf turns a null description into "null".
                if (request.isForMainFrame()) {
                    errorMessage = String.valueOf(error.getDescription());
                    setErrorVisible(true);
                }
            }
        });
        return view;
    }

    /**
     * Shows the error layout with errorMessage, or hides it.
     */
    protected void setErrorVisible(boolean visible) {
        // With no message set, the layout keeps whatever text it had. Hiding never clears
        // errorMessage, so the next show reuses it.
        if (visible && errorMessage != null) {
            errorText.setText(errorMessage);
        }
        mPanelBottom.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
