/*
 * Checks how NotchUtils learns about the notch under Robolectric. On the default path it answers
 * only after the main looper runs posted work. OPPO and vivo phones before Android P answer during
 * Init from their vendor features. Static state is reset around each test: targetNotchDevice
 * before, SDK_INT after. The file also checks that BSGameSdkCenter.showToast shows its text.
 */
package com.dorronex.notch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;

import com.jalvono.elf.sdk.BSGameSdkCenter;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotchTest {
    /**
     * Read when each test instance is created, before any test changes it, so restoreSdk can put
     * the real level back.
     */
    private final int sdkInt = Build.VERSION.SDK_INT;
    private Activity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears NotchUtils' static targetNotchDevice, which would otherwise carry over from an
        // earlier test into this one's Init.
        ReflectionHelpers.setStaticField(NotchUtils.class, "targetNotchDevice", null);
    }

    @After
    public void restoreSdk() {
        // beforeP overwrites this static field by reflection, so it is restored after every test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
    }

    private static void beforeP(String manufacturer) {
        ShadowBuild.setManufacturer(manufacturer);
        // O_MR1 is API 27, the last level before P; the tests below expect Init to answer at once
        // at this level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
    }

    @Test
    public void cutoutAnswerArrivesAfterThePostedQuery() {
        NotchUtils.Init(game);
        // Init only posts its query, so HasInit stays false until idle() runs the posted work on
        // the main looper.
        assertFalse(NotchUtils.HasInit());

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NotchUtils.HasInit());
        // The test expects a height of 0 for Robolectric's plain activity.
        assertEquals(0, NotchUtils.GetNotchHeight());
    }

    @Test
    public void oppoBeforePReportsItsScreenFeature() {
        beforeP("OPPO");
        // The OPPO answer depends on this package-manager feature flag.
        shadowOf(game.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        NotchUtils.Init(game);

        assertTrue(NotchUtils.HasInit());
        assertTrue(NotchUtils.HasNotch());
        // Expected as a fixed 80 pixels, unlike vivo's height, which scales with density.
        assertEquals(80, NotchUtils.GetNotchHeight());
    }

    @Test
    public void vivoBeforePAsksItsFeatureQuery() {
        beforeP("vivo");
        // No feature flag is set here; vivo's answer comes from FtFeature in the test sources.
        NotchUtils.Init(game);

        assertTrue(NotchUtils.HasInit());
        assertTrue(NotchUtils.HasNotch());
        // 27 dp converted at the screen density: at density 1 this is 27 px, and at 2.75 it is 74
        // (74.25 rounded).
        assertEquals(Math.round(27 * game.getResources().getDisplayMetrics().density), NotchUtils.GetNotchHeight());
    }

    @Test
    public void toastShowsTheText() {
        // showToast is expected to use UnityPlayer.currentActivity, so the test sets it first.
        UnityPlayer.currentActivity = game;
        BSGameSdkCenter.showToast("Welcome back!");

        assertEquals("Welcome back!", ShadowToast.getTextOfLatestToast());
    }
}
