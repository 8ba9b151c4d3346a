/*
 * Runs account calls of BSGameSdkCenter after an init with "aelf_garvevio": logout, the price list
 * by country, and a price query made before init. The text that GameHost.call returns is parsed as
 * the game's {tag, code, message} JSON, whose message is often JSON text itself.
 */
package com.jalvono.elf.sdk;

import static com.jalvono.elf.sdk.GameHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;

import com.garvevio.opensdk.view.WebPaymentView;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The default locale is saved here because one test changes it, and restoreLocale puts it
     * back.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void initSdk() throws Exception {
        GameHost.startGame();
        call(() -> BSGameSdkCenter.init("aelf_garvevio"));
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void logoutDropsTheSession() throws Exception {
        GameHost.login("frank");
        JSONObject message = new JSONObject(call(BSGameSdkCenter::logout));

        // 10010 is the success code, and the message is JSON text with userLogout set to "true".
        assertEquals(10010, message.getInt("code"));
        assertEquals("true", new JSONObject(message.getString("message")).getString("userLogout"));
        // After logout, a payment still adds the payment fragment, but the test expects its web
        // view to have loaded no url at all.
        BSGameSdkCenter.pay("gems_60", 1L, "Knight", "1", "60 gems", "", "s1", 99, "order-1", "", "", "");
        // Runs the posted fragment transaction, so findFragmentByTag can see the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment payment = UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag("garvevio_payment");
        assertNull(shadowOf(((WebPaymentView) payment.getView()).getWebView()).getLastLoadedUrl());
    }

    @Test
    public void pricesAreInTheCurrencyOfTheCountry() throws Exception {
        // A Hong Kong default locale gives prices in HKD. Germany here gets USD.
        Locale.setDefault(new Locale("zh", "HK"));
        JSONArray hongKong = skuInfo();
        Locale.setDefault(Locale.GERMANY);
        JSONArray elsewhere = skuInfo();

        // A whole amount drops its decimals (HK$8), while others keep two (HK$38.50).
        assertEquals("HK$8", hongKong.getJSONObject(0).getString("amount"));
        assertEquals("HK$38.50", hongKong.getJSONObject(1).getString("amount"));
        assertEquals("HKD", hongKong.getJSONObject(1).getString("currency"));
        assertEquals("$0.99", elsewhere.getJSONObject(0).getString("amount"));
        assertEquals("USD", elsewhere.getJSONObject(0).getString("currency"));
    }

    @Test
    public void pricesBeforeInitSendNothing() {
        // Clears the instance that init made, so the query runs as if init had never happened.
        ReflectionHelpers.setStaticField(BSGameSdkCenter.class, "sharedInstance", null);
        int seen = GameHost.messages().size();
        BSGameSdkCenter.queryGoogleSku("[]");
        shadowOf(Looper.getMainLooper()).idle();

        // Even after posted work has run, no new message may reach the game.
        assertEquals(seen, GameHost.messages().size());
    }

    private static JSONArray skuInfo() throws Exception {
        // An empty JSON array is sent as the query. The tag must be skuInfo, and the test reads at
        // least two entries from the list that comes back.
        JSONObject message = new JSONObject(call(() -> BSGameSdkCenter.queryGoogleSku("[]")));
        assertEquals("skuInfo", message.getString("tag"));
        return new JSONArray(message.getString("message"));
    }
}
