/*
 * Runs the SDK's main flows in one Robolectric test: init, two logins, a login the user closes,
 * two payments, price queries in two locales, logout, a toast and a notch check. Each step that
 * should reach the game goes through GameHost.call, which blocks until exactly one new message
 * arrives, and the results are printed rather than asserted. The order matters: init comes first,
 * and the dialogs are found by the tags GarveVioOpenSDK.login and purchase use.
 */
package com.jalvono.elf.sdk;

import static com.jalvono.elf.sdk.GameHost.call;
import static com.jalvono.elf.sdk.GameHost.dialog;
import static com.jalvono.elf.sdk.GameHost.loadedUrl;
import static com.jalvono.elf.sdk.GameHost.open;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorronex.notch.NotchUtils;
import com.garvevio.opensdk.view.WebPaymentView;
import com.garvevio.stub.SdkServer;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the game's part against the SDK server stand-in. Each line "BSGameSdk.OnSdkCallback
 * <- {...}" is a message the game receives. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        SdkServer server = GameHost.server();
        Activity game = GameHost.startGame().get();
        System.out.println("SDK server stand-in at " + server.getUrl());

        System.out.println("== init");
        call(() -> BSGameSdkCenter.init("aelf_garvevio"));

        for (String account : new String[]{"alice", "bob"}) {
            System.out.println("== login as " + account);
            // Each login is a full round through the login page. On success savingSession saves
            // over the previous user and session, so after the loop the second account's session
            // is current.
            GameHost.login(account);
        }

        System.out.println("== login, closed by the user");
        BSGameSdkCenter.login();
        WebPaymentView closed = dialog("garvevio_login");
        // Closing the dialog must still send the game one message, otherwise call times out.
        call(() -> closed.getClose().performClick());

        System.out.println("== pay, order not paid");
        BSGameSdkCenter.pay("gems_60", 7L, "Knight", "12", "60 gems", "a bag of gems", "s1", 99,
                "game-order-1", "", "{\"note\":\"first\"}", "");
        WebPaymentView pay = dialog("garvevio_payment");
        System.out.println("payment page: " + loadedUrl(pay));
        // Hands the payment page a success callback url naming an order id, as the page itself
        // would open it. The fragment's shouldOverrideUrl handles it, and the game must get
        // exactly one message.
        call(() -> open(pay, server.getUrl() + "sdk/pay/callback?callback_type=callback_type_payment_success"
                + "&order_id=GPA.0000-1111-2222-33333"));

        System.out.println("== pay, the page reports a message, then the user cancels");
        BSGameSdkCenter.pay("gems_300", 7L, "Knight", "12", "300 gems", "a chest of gems", "s1", 499,
                "game-order-2", "", "{}", "");
        WebPaymentView pay2 = dialog("garvevio_payment");
        // The same dialog gets two urls in turn, a success callback that carries only a message
        // and then a cancel callback. Each must produce one message.
        call(() -> open(pay2, server.getUrl() + "sdk/pay/callback?callback_type=callback_type_payment_success"
                + "&message=card%20declined"));
        call(() -> open(pay2, server.getUrl() + "sdk/pay/callback?callback_type=callback_type_payment_canceled"));

        for (Locale locale : new Locale[]{new Locale("zh", "HK"), Locale.US}) {
            System.out.println("== prices in " + locale);
            // setDefault changes the JVM-wide default, so every later step in this run sees the
            // last locale, Locale.US.
            Locale.setDefault(locale);
            call(() -> BSGameSdkCenter.queryGoogleSku("[\"gems_60\",\"gems_300\"]"));
        }

        System.out.println("== logout");
        call(BSGameSdkCenter::logout);

        System.out.println("== toast");
        BSGameSdkCenter.showToast("Welcome back!");
        System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());

        System.out.println("== notch");
        NotchUtils.Init(game);
        // HasInit is read before and after idling the main looper, which shows whether notch
        // initialization finishes only once posted main-thread work has run.
        System.out.println("HasInit before the cutout query: " + NotchUtils.HasInit());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("HasInit " + NotchUtils.HasInit() + ", HasNotch " + NotchUtils.HasNotch()
                + ", GetNotchHeight " + NotchUtils.GetNotchHeight());
        // GameHost's static field still holds this server afterwards, so a later GameHost.server()
        // call in the same JVM returns this same instance.
        server.stop();
    }
}
