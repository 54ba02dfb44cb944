/*
 * Drives ADCode's static entry points on a UnityPlayerActivity and counts interstitials as shown
 * dialogs. Every count is read after idling the main looper, so posted show calls have run first.
 */
package com.ads.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import com.veldanix.stonyroad.UnityPlayerActivity;
import com.xiaomi.ad.AdSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** ADCode as the game calls it from its activity. ADCode's state is static, so no test assumes where it starts. */
@RunWith(RobolectricTestRunner.class)
public class ADCodeTest {

    private ActivityController<UnityPlayerActivity> game;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume before initView receives it.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        ADCode.initView(game.get());
    }

    private static int shown() {
        // ShadowDialog's list holds every dialog shown during the test, so counts only grow.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void initAppAndInitAPPUseTheirOwnAppIds() {
        Activity activity = game.get();
        // Each init call replaces the ad SDK's app id, so the asserts follow the order of the
        // calls.
        ADCode.initApp(activity);
        assertEquals("YOUR_XIAOMI_APP_ID", AdSdk.getAppId());
        APP.initAPP(activity);
        assertEquals("YOUR_SECOND_XIAOMI_APP_ID", AdSdk.getAppId());
    }

    @Test
    public void showInterstitialShowsTheLoadedAd() {
        ADCode.showInterstitial();
        assertEquals(1, shown());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void resumeShowsInterstitialOnlyAfterShowResumeIntersititialAndSkipsOneAfterSetOutFromAD() throws Exception {
        // Trace: a plain resume shows nothing; after showResumeIntersititial the next resume shows
        // one; setOutFromAD makes the following resume skip, keeping 1; the resume after that
        // shows again, giving 2.
        resume();
        assertEquals(0, shown());
        ADCode.showResumeIntersititial();
        resume();
        assertEquals(1, shown());
        ADCode.setOutFromAD();
        resume();
        assertEquals(1, shown());
        resume();
        assertEquals(2, shown());

        // The session id may be written from another thread, so the looper runs until the
        // umeng_general_config preferences hold it.
        Host.runUiUntil(() -> game.get().getSharedPreferences("umeng_general_config", 0).contains("session_id"));
        assertNotNull("Umeng's session", game.get().getSharedPreferences("umeng_general_config", 0).getString("session_id", null));
    }

    private void resume() {
        // Both the activity lifecycle and ADCode's own hooks are called, pause before resume, as
        // the game calls them.
        game.pause();
        ADCode.onPause();
        game.resume();
        ADCode.onResume();
    }

    @Test
    public void everyThirdBackShowsInterstitialAndOtherKeysDoNotCount() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Stops as soon as a dialog appears, since the back count ADCode starts with is unknown;
        // three presses are enough.
        for (int i = 0; i < 3 && shown() == 0; i++) {
            ADCode.onKeyDown(back);
        }
        assertEquals(1, shown());

        // After a show the count restarts: back, menu, back counts only two backs, so just the
        // next back shows the second interstitial.
        ADCode.onKeyDown(back);
        ADCode.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ADCode.onKeyDown(back);
        assertEquals(1, shown());
        ADCode.onKeyDown(back);
        assertEquals(2, shown());
    }
}
