/*
 * Drives the login dialog against the in-process SdkServer. It covers a normal login, closing the
 * dialog, a third-party sign-in finished outside the app, a guest kept on the bind-email page, a
 * result without a user, an answer signed by another key, and an unreachable server. The dialog is
 * the fragment tagged garvevio_login, and its view is a WebPaymentView. Results reach the game as
 * {tag, code, message} JSON, with 10010 for success and 200 for failure.
 */
package com.jalvono.elf.sdk;

import static com.jalvono.elf.sdk.GameHost.call;
import static com.jalvono.elf.sdk.GameHost.dialog;
import static com.jalvono.elf.sdk.GameHost.loadedUrl;
import static com.jalvono.elf.sdk.GameHost.open;
import static com.jalvono.elf.sdk.GameHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import com.garvevio.opensdk.SdkPreferences;
import com.garvevio.opensdk.util.SdkConfig;
import com.garvevio.opensdk.util.SignatureVerifier;
import com.garvevio.opensdk.util.UrlConfig;
import com.garvevio.opensdk.view.WebPaymentView;
import com.garvevio.stub.SdkServer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.security.KeyPairGenerator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ActivityController<Activity> game;
    private SdkServer server;

    @Before
    public void initSdk() throws Exception {
        server = GameHost.server();
        game = GameHost.startGame();
        // Every test starts from a finished init.
        call(() -> BSGameSdkCenter.init("aelf_garvevio"));
    }

    @Test
    public void loginSendsTheAccountAndKeepsItsSession() throws Exception {
        JSONObject message = new JSONObject(GameHost.login("carol"));
        // There are three layers: the message is JSON text, and its access_token is the user JSON,
        // again as text.
        JSONObject result = new JSONObject(message.getString("message"));
        JSONObject user = new JSONObject(result.getString("access_token"));

        assertEquals(10010, message.getInt("code"));
        // uid and username are both expected to be the server's user_id.
        assertEquals(user.getString("user_id"), result.getString("uid"));
        assertEquals(user.getString("user_id"), result.getString("username"));
        assertFalse(user.getBoolean("is_anonymous"));
        // After login, the session and user id are expected to be kept in SdkConfig's options.
        assertEquals(user.getString("session_id"), SdkConfig.getOptions().getSessionId());
        assertEquals(user.getString("user_id"), SdkConfig.getOptions().getUserId());
    }

    @Test
    public void closeButtonCancelsTheLogin() throws Exception {
        BSGameSdkCenter.login();
        WebPaymentView page = dialog("garvevio_login");
        JSONObject message = new JSONObject(call(() -> page.getClose().performClick()));

        assertEquals(200, message.getInt("code"));
        // Closing the dialog is a failure (code 200) with an inner code of 1009.
        assertEquals(1009, new JSONObject(message.getString("message")).getInt("code"));
    }

    @Test
    public void thirdPartySignInIsPolledOnResume() throws Exception {
        BSGameSdkCenter.login();
        WebPaymentView page = dialog("garvevio_login");
        // The login page's url carries the server's login token, which the test reuses to sign in
        // from outside the dialog.
        String token = Uri.parse(loadedUrl(page)).getQueryParameter("token");
        // On the server, "third" signs dave in but answers with a plain page, not the signed user,
        // so the SDK only learns of the login by asking again.
        String third = server.getUrl() + "connection/sdk/third?token=" + token + "&account=dave";

        assertTrue(open(page, third));
        Intent browser = shadowOf(game.get()).getNextStartedActivity();
        // The third-party url is expected to leave the app as an ACTION_VIEW intent, as
        // ViewUtils.openUrl sends it.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Fetching the url for real stands in for the browser and completes the sign-in on the
        // server.
        try (InputStream signedIn = new URL(browser.getDataString()).openStream()) {
            signedIn.readAllBytes();
        }
        // Pausing and resuming the game is expected to trigger a new check, which reports the
        // session signed in above.
        JSONObject message = new JSONObject(call(() -> game.pause().resume()));

        assertEquals(10010, message.getInt("code"));
        JSONObject user = new JSONObject(new JSONObject(message.getString("message")).getString("access_token"));
        assertEquals(user.getString("session_id"), SdkConfig.getOptions().getSessionId());
    }

    @Test
    public void guestGetsTheBindEmailPageBeforeTheDialogCloses() throws Exception {
        BSGameSdkCenter.login();
        WebPaymentView page = dialog("garvevio_login");
        String token = Uri.parse(loadedUrl(page)).getQueryParameter("token");
        String result = server.getUrl() + "connection/sdk/result?token=" + token;
        int seen = GameHost.messages().size();
        // The result url travels encoded as r inside a transit url. Because it names no account,
        // the server signs in a new guest.
        open(page, server.getUrl() + "transit?r=" + Uri.encode(result));
        // For a guest, the dialog moves to the bind-email page instead of closing, and no message
        // reaches the game yet.
        waitFor(() -> loadedUrl(page).contains("bind-email"));

        assertEquals(seen, GameHost.messages().size());
        String bindEmailPage = loadedUrl(page);
        JSONObject message = new JSONObject(call(() -> page.getClose().performClick()));
        // Only closing the dialog reports the guest's login, together with the bind-email page it
        // was on.
        assertEquals(10010, message.getInt("code"));
        JSONObject user = new JSONObject(new JSONObject(message.getString("message")).getString("access_token"));
        assertTrue(user.getBoolean("is_anonymous"));
        assertEquals(bindEmailPage, user.getString("bindEmailUrl"));
    }

    @Test
    public void resultWithoutAUserShowsTheError() throws Exception {
        BSGameSdkCenter.login();
        WebPaymentView page = dialog("garvevio_login");
        // sdk/products answers a signed catalogue that contains no user, so the dialog is expected
        // to show its error layout.
        open(page, server.getUrl() + "transit?r=" + Uri.encode(server.getUrl() + "sdk/products"));

        waitFor(() -> page.getLayoutError().getVisibility() == View.VISIBLE);
    }

    @Test
    public void answerSignedByAnotherKeyIsRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Replaces the key the SDK verifies with, so every server answer fails its check and error
        // 1008 is expected on the dialog.
        SignatureVerifier.updatePublicKey(Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));

        BSGameSdkCenter.login();
        waitFor(() -> errorShown("1008"));
    }

    @Test
    public void unreachableServerShowsTheErrorAndMovesToTheNextUrl() throws Exception {
        int index = SdkPreferences.getUrlIndex();
        // A port that was bound and then closed has nothing listening on it, so connections are
        // refused. try-with-resources closes the socket before login.
        try (ServerSocket closed = new ServerSocket(0)) {
            UrlConfig.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }

        BSGameSdkCenter.login();
        waitFor(() -> errorShown("504"));
        // After the failure, the saved url index is expected to move on, so the next attempt uses
        // another url.
        assertNotEquals(index, SdkPreferences.getUrlIndex());
    }

    /**
     * waitFor calls this repeatedly, so it must answer false, not throw, while the fragment or its
     * view does not exist yet.
     */
    private boolean errorShown(String code) {
        android.app.Fragment fragment = game.get().getFragmentManager().findFragmentByTag("garvevio_login");
        WebPaymentView page = fragment == null ? null : (WebPaymentView) fragment.getView();
        return page != null && page.getLayoutError().getVisibility() == View.VISIBLE
                && page.getTvError().getText().toString().contains(code);
    }
}
