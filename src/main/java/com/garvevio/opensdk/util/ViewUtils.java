/*
 * Helpers for screens: dp to pixel conversion, rounded solid backgrounds, and opening a url in
 * another app.
 */
package com.garvevio.opensdk.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;

public class ViewUtils {

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel. For example, 3 dp at density 2.75 is 8.25, which becomes 8.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static GradientDrawable createRoundedDrawable(int color, int radius) {
        // Uses the same radius at all four corners.
        return cornerBackground(color, radius, radius, radius, radius);
    }

    /**
     * A solid background with its own radius at each corner, clockwise from the top left.
     */
    public static GradientDrawable cornerBackground(int color, int topLeft, int topRight, int bottomRight, int bottomLeft) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // setCornerRadii takes eight values, an x and a y radius per corner in this order, so each
        // radius is given twice to make circular corners.
        drawable.setCornerRadii(new float[]{topLeft, topLeft, topRight, topRight,
                bottomRight, bottomRight, bottomLeft, bottomLeft});
        return drawable;
    }

    /**
     * Opens the url outside the app, in whatever handles it (a browser).
     */
    public static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // Only a missing handler is caught and logged; any other failure from startActivity
            // still reaches the caller.
            Logger.error("no app opens " + url);
        }
    }
}
