/*
 * Builds a web container entirely in code. A WebView fills a RelativeLayout and sits beneath a
 * loading-spinner overlay, a hidden error panel with a message and a retry button, and a close
 * icon pinned at the top right. The constructor flag selects payment sizing: full height, and full
 * width in portrait or 520dp in landscape, with the spinner and error overlays limited to a 290dp
 * band at the bottom. Otherwise the view uses a fixed 300dp-wide box. Callers reach the children
 * through getters to load pages, toggle the overlays and attach click listeners.
 */
package com.garvevio.opensdk.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvevio.opensdk.util.Logger;
import com.garvevio.opensdk.util.ViewUtils;

public class WebPaymentView extends LinearLayout {

    private Button btnRetry;
    private CircleProgressBar progressBar;
    private CloseIconView close;
    private LinearLayout layoutError;
    private RelativeLayout progressContainer;
    private WebView webView;
    private RelativeLayout rl;
    private TextView tvError;
    private Context context;
    /**
     * Must hold its final value before initViews runs, since every size below reads it; the
     * two-argument constructor assigns it first.
     */
    private boolean isPayment = false;

    public WebPaymentView(Context context) {
        super(context);
        initViews(context);
    }

    public WebPaymentView(Context context, boolean isPayment) {
        super(context);
        this.isPayment = isPayment;
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.TRANSPARENT);

        // Create main layout
        rl = new RelativeLayout(context);
        Logger.log("isPayment = " + isPayment);
        // Orientation is read once here, so the sizes chosen below stay as they were at
        // construction time.
        boolean isLandscape = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        int width;
        int height;
        // Non-payment mode gives 300x458dp in portrait and 300x300dp in landscape. Payment mode in
        // landscape gives 520dp wide by the parent's height.
        if (isPayment) {
            width = isLandscape ? ViewUtils.dpToPx(context, 520) : LinearLayout.LayoutParams.MATCH_PARENT;
            height = LinearLayout.LayoutParams.MATCH_PARENT;
        } else {
            width = ViewUtils.dpToPx(context, 300);
            height = isLandscape ? ViewUtils.dpToPx(context, 300) : ViewUtils.dpToPx(context, 458);
        }
        LinearLayout.LayoutParams rlLayoutParams = new LinearLayout.LayoutParams(width, height);
        rl.setLayoutParams(rlLayoutParams);

        // Create WebView
        webView = new WebView(context);
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
        );
        webView.setLayoutParams(webViewParams);
        // The WebView is added first so that every later child draws above it.
        rl.addView(webView);
        int webHeight = ViewUtils.dpToPx(context, 290);
        // Create progress container
        progressContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams pbLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, isPayment ? webHeight : RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // With the overlay's height fixed at 290dp, bottom alignment places the spinner over the
        // lower part of the page rather than at the top.
        if (isPayment)
            pbLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        progressContainer.setLayoutParams(pbLayoutParams);

        // Create ProgressBar
        progressBar = new CircleProgressBar(context);
        int size = ViewUtils.dpToPx(context, 40);
        RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(size, size);
        pbParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(pbParams);
        progressContainer.addView(progressBar);
        rl.addView(progressContainer);

        // Create error layout
        layoutError = new LinearLayout(context);
        layoutError.setOrientation(VERTICAL);
        // The error panel starts hidden while the spinner overlay starts visible, which gives the
        // loading state on first show.
        layoutError.setVisibility(GONE);
        layoutError.setGravity(Gravity.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams errorParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, isPayment ? webHeight : RelativeLayout.LayoutParams.MATCH_PARENT
        );
        if (isPayment)
            errorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutError.setLayoutParams(errorParams);

        // Create error text
        tvError = new TextView(context);
        tvError.setTextColor(Color.WHITE);
        tvError.setTextSize(14);
        tvError.setText("Network problem. Please retry.");
        int margin = ViewUtils.dpToPx(context, 16);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The 135dp top margin pushes the message down the panel, and the 35dp bottom margin
        // separates it from the button.
        textParams.setMargins(margin, ViewUtils.dpToPx(context, 135), margin, ViewUtils.dpToPx(context, 35));
        tvError.setLayoutParams(textParams);
        layoutError.addView(tvError);

        // Create retry button
        btnRetry = new Button(context);
        // The button background is opaque 0xFF00C6E6 with 8dp rounded corners.
        btnRetry.setBackground(ViewUtils.createRoundedDrawable(0xFF00C6E6, ViewUtils.dpToPx(this.context, 8)));
        btnRetry.setPadding(ViewUtils.dpToPx(context, 26), 0, ViewUtils.dpToPx(context, 26), 0);
        btnRetry.setTextColor(Color.WHITE);
        btnRetry.setTextSize(14);
        btnRetry.setAllCaps(false);
        btnRetry.setText("Retry");
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(context, 40)
        );
        btnRetry.setLayoutParams(buttonParams);
        layoutError.addView(btnRetry);
        rl.addView(layoutError);

        // Create close button
        close = new CloseIconView(context);
        int closeSize = ViewUtils.dpToPx(context, 16);
        int closePadding = ViewUtils.dpToPx(context, 8);
        // The touch area is larger than the icon: width 16+16+8 = 40dp and height 16+2*16 = 48dp.
        // After padding of 16, 16, 8 and 16, a 16x16dp box remains, and CloseIconView's 3dp inset
        // leaves a 10dp cross.
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                closeSize + margin + closePadding, closeSize + margin * 2
        );
        // Only right alignment is set, so the default top placement puts the icon in the top-right
        // corner, above the WebView.
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        close.setPadding(margin, margin, closePadding, margin);
        rl.addView(close, closeParams);

        // Add main layout to the view
        addView(rl);
    }

    public Button getBtnRetry() {
        return btnRetry;
    }

    public CloseIconView getClose() {
        return close;
    }

    public LinearLayout getLayoutError() {
        return layoutError;
    }

    /**
     * Returns the overlay container rather than the spinner itself, so changing its visibility
     * shows or hides the whole loading layer.
     */
    public View getPbBar() {
        return progressContainer;
    }

    public RelativeLayout getRelativeLayout() {
        return rl;
    }

    public TextView getTvError() {
        return tvError;
    }

    public WebView getWebView() {
        return webView;
    }
}
