/*
 * Runs payments through the payment dialog against the in-process SdkServer after logging in as
 * erin. It covers the entry url's parameters, callbacks for paid, unpaid, declined and canceled
 * orders, an expired session, an order caught from a hook url, and back navigation. Each callback
 * url is sdk/pay/callback with callback_type_payment_ followed by the outcome and its parameters.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.net.Uri;
import android.view.KeyEvent;

import com.garvevio.opensdk.util.SdkConfig;
import com.garvevio.opensdk.view.WebPaymentView;
import com.garvevio.stub.SdkServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * This purchase id is never marked paid, so the server treats orders that use it as unpaid.
     */
    private static final String ORDER = "GPA.3371-4420-9912-58812";
    private SdkServer server;
    private String userId;

    @Before
    public void logIn() throws Exception {
        server = GameHost.server();
        GameHost.startGame();
        call(() -> BSGameSdkCenter.init("aelf_garvevio"));
        GameHost.login("erin");
        userId = SdkConfig.getOptions().getUserId();
    }

    private WebPaymentView pay(String outTradeNo) {
        // The "vip" argument is expected back as ExtensionInfo inside the entry url's extra_info.
        BSGameSdkCenter.pay("gems_60", 7L, "Knight", "12", "60 gems", "a bag of gems", "s1", 99,
                outTradeNo, userId, "vip", "");
        return dialog("garvevio_payment");
    }

    private String callback(String query) {
        // The query is appended right after the prefix: "success&order_id=X" gives
        // callback_type_payment_success&order_id=X.
        return server.getUrl() + "sdk/pay/callback?callback_type=callback_type_payment_" + query;
    }

    private static JSONObject result(String message) throws Exception {
        // Unwraps the result, which is JSON text inside the message JSON.
        return new JSONObject(new JSONObject(message).getString("message"));
    }

    @Test
    public void paidOrderIsConsumedAndReported() throws Exception {
        String purchaseId = "GPA.1093-2281-7745-10293";
        // Marked paid before paying, so the order lookup that follows finds it owned and
        // unconsumed.
        server.markPaid(userId, purchaseId, "gems_60");
        WebPaymentView page = pay("order-7");
        Uri entry = Uri.parse(loadedUrl(page));

        // The entry url is expected to carry the current session, the product and the game's order
        // number.
        assertEquals(SdkConfig.getOptions().getSessionId(), entry.getQueryParameter("session_id"));
        assertEquals("gems_60", entry.getQueryParameter("product_id"));
        assertEquals("order-7", entry.getQueryParameter("out_trade_no"));
        assertEquals("vip", new JSONObject(entry.getQueryParameter("extra_info")).getString("ExtensionInfo"));
        String message = call(() -> open(page, callback("success&order_id=" + purchaseId)));
        assertEquals(10010, new JSONObject(message).getInt("code"));
        // On success, bs_trade_no is the purchase id, and out_trade_no is expected to be the
        // product id rather than order-7.
        assertEquals(purchaseId, result(message).getString("bs_trade_no"));
        assertEquals("gems_60", result(message).getString("out_trade_no"));
    }

    @Test
    public void unpaidOrderIsAnErrorForTheGamesOrder() throws Exception {
        WebPaymentView page = pay("order-8");
        String message = call(() -> open(page, callback("success&order_id=" + ORDER)));

        assertEquals(200, new JSONObject(message).getInt("code"));
        assertEquals("order-8", result(message).getString("out_trade_no"));
        // The server answers 8004 for an order with no payment. The game hears code 200 with its
        // own order-8 and the inner 8004.
        assertEquals(8004, new JSONObject(result(message).getString("message")).getInt("code"));
    }

    @Test
    public void pageMessageAndCancelReachTheGame() throws Exception {
        WebPaymentView page = pay("order-9");
        String declined = call(() -> open(page, callback("success&message=declined")));
        String canceled = call(() -> open(page, callback("canceled")));

        // A message in a success callback becomes inner code 10003; a cancel reports "cancel" with
        // the game's order.
        assertEquals(10003, new JSONObject(result(declined).getString("message")).getInt("code"));
        assertEquals("cancel", result(canceled).getString("message"));
        assertEquals("order-9", result(canceled).getString("out_trade_no"));
    }

    @Test
    public void expiredSessionIsRenewedForTheNextPayment() throws Exception {
        // The server does not know this session, so the order lookup answers 8001.
        SdkConfig.getOptions().setSessionId("expired");
        WebPaymentView page = pay("order-10");
        String message = call(() -> open(page, callback("success&order_id=" + ORDER)));

        assertEquals(8001, new JSONObject(result(message).getString("message")).getInt("code"));
        // The renewal finishes in the background, so the test waits until the options are valid
        // again.
        waitFor(() -> SdkConfig.getOptions().isValid());
        String renewed = SdkConfig.getOptions().getSessionId();
        assertNotEquals("expired", renewed);
        WebPaymentView next = pay("order-11");
        // The next payment is expected to use the renewed session.
        assertEquals(renewed, Uri.parse(loadedUrl(next)).getQueryParameter("session_id"));
    }

    @Test
    public void hookedOrderIsLookedUpWhenTheDialogCloses() throws Exception {
        String hooked = "GPA.5510-0042-7781-66104";
        WebPaymentView page = pay("order-12");

        // The hook url names the purchase in its path. It is marked paid only afterwards, so the
        // lookup made at close is what finds it.
        assertFalse(open(page, server.getUrl() + "sdk/pay/payment/" + hooked + "?hook=1"));
        server.markPaid(userId, hooked, "gems_60");
        String message = call(() -> page.getClose().performClick());
        assertEquals(10010, new JSONObject(message).getInt("code"));
        assertEquals(hooked, result(message).getString("bs_trade_no"));
    }

    @Test
    public void oneBackPressStepsOnePageBack() throws Exception {
        WebPaymentView page = pay("order-13");
        // The three history entries are the entry page, then payment methods, then the card page.
        shadowOf(page.getWebView()).pushEntryToHistory(loadedUrl(page));
        shadowOf(page.getWebView()).pushEntryToHistory(server.getUrl() + "sdk/pay/methods");
        shadowOf(page.getWebView()).pushEntryToHistory(server.getUrl() + "sdk/pay/card");
        DialogFragment payment = (DialogFragment) UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag("garvevio_payment");
        // One press is a down event followed by an up event.
        payment.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        payment.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        // A single press must go back one page, from card to methods, not two.
        assertEquals(server.getUrl() + "sdk/pay/methods", page.getWebView().getUrl());
    }
}
