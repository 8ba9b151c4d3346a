/*
 * Checks what init reports from the app manifest's meta-data: success code 10010 with the shipped
 * manifest, or code 200 with a message naming the missing setting.
 */
package com.jalvono.elf.sdk;

import static com.jalvono.elf.sdk.GameHost.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.garvevio.opensdk.util.UrlConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private Activity game;

    @Before
    public void startGame() throws Exception {
        game = GameHost.startGame().get();
    }

    @Test
    public void initWithTheShippedManifestSucceeds() throws Exception {
        JSONObject message = new JSONObject(call(() -> BSGameSdkCenter.init("aelf_garvevio")));

        assertEquals("init", message.getString("tag"));
        assertEquals(10010, message.getInt("code"));
    }

    @Test
    public void initNamesTheMissingSetting() throws Exception {
        // Robolectric's mutable package info: keys removed from this Bundle are gone for the next
        // init that reads the meta-data.
        Bundle metaData = shadowOf(game.getPackageManager())
                .getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData;
        metaData.remove(UrlConfig.PUBLIC_KEY_KEY);
        JSONObject noKey = new JSONObject(call(() -> BSGameSdkCenter.init("aelf_garvevio")));
        // With both settings now missing, the second init is still expected to name the app id, so
        // the app id is checked before the public key.
        metaData.remove(UrlConfig.APP_ID_KEY);
        JSONObject noAppId = new JSONObject(call(() -> BSGameSdkCenter.init("aelf_garvevio")));

        // Code 200 marks the failure here; it is not an HTTP success.
        assertEquals(200, noKey.getInt("code"));
        assertEquals(UrlConfig.PUBLIC_KEY_MISSING_MESSAGE, noKey.getString("message"));
        assertEquals(200, noAppId.getInt("code"));
        assertEquals(UrlConfig.APP_ID_MISSING_MESSAGE, noAppId.getString("message"));
    }
}
