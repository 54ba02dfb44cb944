/*
 * Starts the app from its launcher intent, as a device would, and checks the splash screen: its
 * timed hand-off to the game, the immediate hand-off on a click, and that back does not close it.
 */
package com.ads.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.veldanix.stonyroad.UnityPlayerActivity;
import com.xiaomi.ad.AdSdk;
import com.xiaomi.ad.SplashAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Resolves the launcher activity through the package manager's launch intent, so the test
     * follows the manifest instead of naming a class.
     */
    private Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void launcherShowsSplashThenOpensGame() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MiApplication);
        // The app id is already set before any activity exists, so it is set while the application
        // is created.
        assertEquals("YOUR_XIAOMI_APP_ID", AdSdk.getAppId());

        Activity splash = launch();
        assertTrue(splash instanceof SplashAdActivity);
        // Nothing is started until the display time has passed.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // Advances looper time by exactly the display duration so the delayed hand-off runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashAd.DISPLAY_MILLIS));
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void clickOnSplashAdOpensGame() throws Exception {
        Activity splash = launch();
        // The content frame's first child is the container and its first child is the view that
        // takes the click; a click opens the game without waiting for the display time.
        ViewGroup container = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        container.getChildAt(0).performClick();

        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashConsumesBack() throws Exception {
        Activity splash = launch();
        // Both the down and the up event are reported as handled and the splash keeps running, so
        // back cannot skip it.
        assertTrue(splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());
    }
}
