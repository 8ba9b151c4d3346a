/*
 * Drives an Android app under Robolectric the way a Unity game would. startGame builds an Activity
 * and registers it as UnityPlayer.currentActivity and as the SDK's app context, then saves
 * preferences that point the SDK at the local SdkServer. call and waitFor run an action, then pump
 * the main looper until a new "Unity"-tagged log line appears; messages() reads those lines as
 * what the game received. dialog finds an SDK DialogFragment by tag once its WebView has a url,
 * and open and login act as the user by handing urls straight to that WebView's client. Every
 * caller shares one server, created on first use.
 */
package com.jalvono.elf.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.garvevio.opensdk.SdkPreferences;
import com.garvevio.opensdk.util.SdkConfig;
import com.garvevio.opensdk.util.UrlConfig;
import com.garvevio.opensdk.view.WebPaymentView;
import com.garvevio.stub.SdkServer;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part under Robolectric: the activity the game runs in, the SDK server stand-in,
 * and the user on the SDK's web pages.
 */
public final class GameHost {
    private static SdkServer server;

    /**
     * Synchronized lazy creation gives every caller the same instance. login reads the static
     * field directly, so server() must have run before it; startGame calls it.
     */
    public static synchronized SdkServer server() throws Exception {
        if (server == null) {
            server = new SdkServer();
        }
        return server;
    }

    /**
     * Starts the game's activity and points the SDK at the server stand-in (the custom url and the
     * url index on it), as a setting, before init.
     */
    public static ActivityController<Activity> startGame() throws Exception {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = game.get();
        SdkConfig.setAppContext(game.get());
        String url = server().getUrl();
        SdkPreferences.setCustomUrl(url);
        // The saved index is the position of the server url in UrlConfig.sdkUrls, or
        // sdkUrls.size() when the url is not in the list. For example, with three built-in urls
        // and a local url that is not among them, the index is 3, one past the last entry.
        SdkPreferences.setUrlIndex(UrlConfig.sdkUrls.contains(url) ? UrlConfig.sdkUrls.indexOf(url) : UrlConfig.sdkUrls.size());
        return game;
    }

    /**
     * Runs the main thread until the condition holds, while requests answer on their own threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline. Each round idles the main looper so posted callbacks run, then
        // sleeps 10 ms so network threads can make progress. A condition still false after the
        // deadline fails with AssertionError.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs everything queued on Robolectric's paused main looper, such as runnables posted
            // by ThreadPools' callback executor or by runOnUiThread.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Every message the game has received, in order.
     */
    public static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Keeps the text after the first " <- ", so "BSGameSdk.OnSdkCallback <- {...}" yields
            // "{...}". A line without the marker gets indexOf -1, so substring(3) just drops its
            // first three characters.
            messages.add(item.msg.substring(item.msg.indexOf(" <- ") + 4));
        }
        return messages;
    }

    /**
     * Runs what the game or the user does and waits for the message the game then receives.
     */
    public static String call(Runnable action) {
        // The message count is taken before the action, so the first new message sits at index
        // seen. An action that sends no message makes waitFor time out.
        int seen = messages().size();
        action.run();
        waitFor(() -> messages().size() > seen);
        return messages().get(seen);
    }

    /**
     * The SDK dialog shown under the tag, once its page is loading.
     */
    public static WebPaymentView dialog(String tag) {
        waitFor(() -> {
            // The fragment exists only after its show has run on the main thread, its view only
            // after onCreateView, and a loaded url only after a load. All three must hold before
            // the view is returned.
            Fragment fragment = UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.getView() != null
                    && shadowOf(((WebPaymentView) fragment.getView()).getWebView()).getLastLoadedUrl() != null;
        });
        return (WebPaymentView) UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Logs in through the game's call, as the account signing in on the login page; returns the
     * message the game receives.
     */
    public static String login(String account) throws Exception {
        BSGameSdkCenter.login();
        WebPaymentView page = dialog("garvevio_login");
        // Takes the token query parameter from the url the login dialog loaded and builds the
        // result url from that token and the account.
        String token = Uri.parse(loadedUrl(page)).getQueryParameter("token");
        // Uses the static server field, which is null unless server() has already been called.
        return call(() -> open(page, server.getUrl() + "connection/sdk/result?token=" + token + "&account=" + account));
    }

    public static String loadedUrl(WebPaymentView dialog) {
        return shadowOf(dialog.getWebView()).getLastLoadedUrl();
    }

    /**
     * What the page does when the user follows a link: the WebView asks its client about the url.
     */
    public static boolean open(WebPaymentView dialog, String url) {
        WebView webView = dialog.getWebView();
        // Calls the client that WebViewFragment.onCreateView installed, so the fragment's
        // shouldOverrideUrl decides what happens and the WebView loads nothing itself. Returns
        // true when the fragment handled the url.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }
}
