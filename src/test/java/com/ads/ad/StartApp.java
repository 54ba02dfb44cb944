/*
 * A printed walkthrough rather than a set of assertions. It launches the app from its launcher
 * intent and lets the splash hand off to the game. It then replays the game's ad, analytics and
 * promotion calls, printing what each produced. Problems show up as exceptions or odd printed
 * values, not as failed asserts. Idling the main looper after each call makes posted work, dialogs
 * and started activities visible before they are printed.
 */
package com.ads.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.mivazo.screw.flurry.Flurry;
import com.veldanix.promotion.Promotion;
import com.veldanix.promotion.PromotionActivity;
import com.veldanix.promotion.R;
import com.veldanix.promotion.VideoLoader;
import com.veldanix.stonyroad.UnityPlayerActivity;
import com.xiaomi.ad.AdSdk;
import com.xiaomi.ad.SplashAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import campaignserver.CampaignServer;

/**
 * The app started as a device starts it, then the calls that the game makes, printing each step and
 * what came back. Not part of the test run: the README runs it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric has already created the application, so the id printed is the one
        // application creation set.
        print("application " + app.getClass().getName() + " created, ad SDK app id " + AdSdk.getAppId());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        print("launcher " + launch.getComponent().getClassName());
        // setup() takes the splash through create, start and resume, which schedules its delayed
        // hand-off.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        FrameLayout content = (FrameLayout) splash.findViewById(android.R.id.content);
        // Expects the content frame's first child to be a FrameLayout whose first child is a
        // TextView; any other layout makes these casts throw ClassCastException.
        TextView ad = (TextView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
        print("splash shows the ad stand-in \"" + ad.getText() + "\" full screen");

        // Advancing looper time by the display duration runs the hand-off; the intent it started
        // is then used to build the game activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashAd.DISPLAY_MILLIS));
        Intent next = shadowOf(splash).getNextStartedActivity();
        print("splash dismissed: opened " + next.getComponent().getClassName() + ", splash finishing " + splash.isFinishing());
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class, next).setup();
        print("game activity resumed");

        playAds(game);
        promote(game.get());
    }

    /** The ad and analytics calls of the game's scripts, on its activity. */
    private void playAds(ActivityController<UnityPlayerActivity> game) throws Exception {
        Activity activity = game.get();
        // initApp then initAPP, each replacing the app id, so the second print shows the second
        // id.
        ADCode.initApp(activity);
        print("ADCode.initApp: ad SDK app id " + AdSdk.getAppId());
        APP.initAPP(activity);
        print("APP.initAPP: ad SDK app id " + AdSdk.getAppId());

        // initView and onResume come before showInterstitial, in the order the game calls them.
        ADCode.initView(activity);
        ADCode.onResume();
        ADCode.showInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        print("ADCode.showInterstitial: interstitials shown " + ShadowDialog.getShownDialogs().size()
                + ", showing " + ShadowDialog.getLatestDialog().isShowing());

        // The same resume sequence ADCodeTest asserts, with the dialog count printed after every
        // step instead of checked.
        for (String step : new String[] {"pause/resume", "showResumeIntersititial", "pause/resume",
                "setOutFromAD", "pause/resume", "pause/resume"}) {
            if (step.equals("showResumeIntersititial")) {
                ADCode.showResumeIntersititial();
            } else if (step.equals("setOutFromAD")) {
                ADCode.setOutFromAD();
            } else {
                game.pause();
                ADCode.onPause();
                game.resume();
                ADCode.onResume();
                shadowOf(Looper.getMainLooper()).idle();
            }
            print(step + ": interstitials shown " + ShadowDialog.getShownDialogs().size());
        }
        // Waits up to about ten seconds for the session id, which may be written off the main
        // thread; null is printed if it never arrives.
        Host.runUiUntil(() -> activity.getSharedPreferences("umeng_general_config", 0).contains("session_id"));
        print("MobclickAgent's session " + activity.getSharedPreferences("umeng_general_config", 0).getString("session_id", null));

        // The menu key sits between the backs to show that it does not count toward the back
        // presses.
        String[] names = {"BACK", "BACK", "MENU", "BACK", "BACK"};
        for (String name : names) {
            // keyCodeFromString maps KEYCODE_BACK and KEYCODE_MENU to their key codes.
            ADCode.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_" + name)));
            shadowOf(Looper.getMainLooper()).idle();
            print("ADCode.onKeyDown " + name + ": interstitials shown " + ShadowDialog.getShownDialogs().size());
        }

        // Goes through the game's Flurry wrapper; the printed session state is read directly from
        // FlurryAgent.
        Flurry.logEvent("level_start");
        print("Flurry.logEvent level_start: handed to FlurryAgent, session active " + FlurryAgent.isSessionActive()
                + " (Flurry.init is empty, so the agent is not started)");
    }

    /** The cross-promotion calls of the game, against the campaign server's stand-in. */
    private void promote(Activity game) throws Exception {
        CampaignServer server = new CampaignServer();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installedgame";
        // Registering the package makes the package manager report it installed, so the promotion
        // passes over that app.
        shadowOf(game.getPackageManager()).installPackage(installed);
        final Promotion promotion = new Promotion(game);
        promotion.setListener(new PrintingListener());
        promotion.loadCampaign(server.url("campaign.xml"));
        // The campaign loads on another thread, so the looper is pumped until isLoaded reports
        // true.
        Host.runUiUntil(promotion::isLoaded);
        print("promoted app " + promotion.getApp().getPackageName() + " (com.example.installedgame is installed), display count "
                + promotion.getApp().getDisplayCount());
        // show() starts the promotion activity and counts the display, as PromotionTest checks, so
        // the next printed count is one higher.
        promotion.show();
        print("show: display count " + promotion.getApp().getDisplayCount());
        // This intent is reused below to build two separate activity instances.
        Intent shown = shadowOf(game).getNextStartedActivity();

        ActivityController<PromotionActivity> first = Robolectric.buildActivity(PromotionActivity.class, shown).setup();
        ImageView banner = (ImageView) first.get().findViewById(R.id.banner_image);
        View box = first.get().findViewById(R.id.content_view);
        print("PromotionActivity shows the image " + ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth()
                + "x" + ((BitmapDrawable) banner.getDrawable()).getBitmap().getHeight() + " in a box "
                + box.getLayoutParams().width + "x" + box.getLayoutParams().height);
        // Validate opens the store page and finishes the first instance.
        first.get().findViewById(R.id.validateBtn).performClick();
        print("validate: opened " + shadowOf(first.get()).getNextStartedActivity().getData()
                + ", finishing " + first.get().isFinishing());
        // The second instance exercises the close button, which only finishes it.
        ActivityController<PromotionActivity> second = Robolectric.buildActivity(PromotionActivity.class, shown).setup();
        second.get().findViewById(R.id.closeBtn).performClick();
        print("close: finishing " + second.get().isFinishing());
        first.destroy();
        second.destroy();
        // Destroying the activities deletes the temporary image named in the intent extra, so true
        // is expected.
        print("destroyed: cached image deleted " + !new File(shown.getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH)).exists());

        // Registers the video with a 30000 ms duration and a 200 ms preparation delay, so the
        // shadow player prepares it well within the timeout.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("promo.mp4")),
                new ShadowMediaPlayer.MediaInfo(30000, 200));
        final Promotion video = new Promotion(game);
        video.setListener(new PrintingListener());
        video.loadCampaign(server.url("video.xml"));
        Host.runUiUntil(video::isLoaded);
        video.show();
        ActivityController<PromotionActivity> player = Robolectric.buildActivity(PromotionActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        SurfaceView surface = (SurfaceView) player.get().findViewById(R.id.surfaceView);
        // The fake surface holder only records callbacks, so surfaceCreated is called by hand to
        // let playback begin.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        box = player.get().findViewById(R.id.content_view);
        print("video of " + video.getApp().getPackageName() + " playing on the SurfaceView "
                + VideoLoader.getCurrentInstance().getMediaPlayer().isPlaying()
                + ", box " + box.getLayoutParams().width + "x" + box.getLayoutParams().height);
        final ImageView header = (ImageView) player.get().findViewById(R.id.ivHeader);
        final ImageView logo = (ImageView) player.get().findViewById(R.id.ivLogo);
        final ImageView play = (ImageView) player.get().findViewById(R.id.ivPlay);
        // The header, logo and play images arrive off the main thread, so the looper runs until
        // all three are set; the logo is checked by its background, the others by their drawables.
        Host.runUiUntil(() -> header.getDrawable() != null && logo.getBackground() != null && play.getDrawable() != null);
        print("header, logo, play images arrived: " + (header.getDrawable() != null) + ", "
                + (logo.getBackground() != null) + ", " + (play.getDrawable() != null));
        // A tap on the video opens the promoted app's store page.
        surface.performClick();
        print("tap on the video: opened " + shadowOf(player.get()).getNextStartedActivity().getData());
        player.destroy();

        // loadAndShow uses its own fixed campaign link; after a second of real time and one idle,
        // whatever activity it started, or null, is printed.
        Promotion.loadAndShow(game);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        print("Promotion.loadAndShow with the fixed link (unreachable here): opened " + shadowOf(game).getNextStartedActivity());
        server.stop();
    }

    /**
     * Prints each load outcome, including whether the campaign had an app to promote.
     */
    private static class PrintingListener implements Promotion.Listener {
        @Override
        public void onPromotionLoaded(Promotion promotion) {
            print("listener: promotion loaded, has promotion " + promotion.hasPromotion());
        }

        @Override
        public void onPromotionFailedToLoad(Promotion promotion, int error) {
            print("listener: promotion failed to load, error " + error);
        }
    }

    /**
     * The [start] prefix sets these lines apart from the rest of the test output.
     */
    static void print(String line) {
        System.out.println("[start] " + line);
    }
}
