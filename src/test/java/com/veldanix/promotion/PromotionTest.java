/*
 * Each test starts a fresh game activity and a CampaignServer serving a temporary folder that
 * holds promo.png. load writes campaign.xml there, loads it through Promotion and waits for a
 * listener call. The promotion type in the started intent is 1 for an image and 2 for a video.
 * Robolectric resets preferences between tests, so display counts carry over only within one test.
 */
package com.veldanix.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.ads.ad.Host;
import com.veldanix.stonyroad.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import campaignserver.CampaignServer;

/** Promotion as the game calls it, against the campaign server's stand-in, and PromotionActivity as show() opens it. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

    /**
     * A video app with every attribute parse needs; ${BASE} is written into the file as is, and
     * promo.png serves the three small images, told apart by their query strings.
     */
    private static final String VIDEO_APP = "<app package=\"com.example.video\" displayLimit=\"3\" image=\"${BASE}/promo.png\""
            + " video=\"${BASE}/promo.mp4\" videoWidth=\"1280\" videoHeight=\"720\" header=\"${BASE}/promo.png?header\""
            + " logo=\"${BASE}/promo.png?logo\" play=\"${BASE}/promo.png?play\"/>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity game;
    private CampaignServer server;
    private Integer error;

    @Before
    public void setUp() throws IOException {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The relative stubs path only resolves when the tests run from the module root.
        Files.copy(Paths.get("stubs/campaignserver/files/promo.png"), folder.getRoot().toPath().resolve("promo.png"));
        server = new CampaignServer(folder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * told is a one-element array so the anonymous listener can set it; error is reset so a code
     * from an earlier load cannot leak into this one. Either callback ends the wait, and the
     * assert fails if neither came within about ten seconds.
     */
    private Promotion load(String apps, long videoTimeout) throws Exception {
        Files.write(folder.getRoot().toPath().resolve("campaign.xml"), ("<campaign>" + apps + "</campaign>").getBytes());
        final boolean[] told = {false};
        error = null;
        Promotion promotion = new Promotion(game, videoTimeout);
        promotion.setListener(new Promotion.Listener() {
            @Override
            public void onPromotionLoaded(Promotion promotion) {
                told[0] = true;
            }

            @Override
            public void onPromotionFailedToLoad(Promotion promotion, int code) {
                told[0] = true;
                error = code;
            }
        });
        promotion.loadCampaign(server.url("campaign.xml"));
        Host.runUiUntil(() -> told[0]);
        assertTrue("listener told", told[0]);
        return promotion;
    }

    private static String imageApp(String packageName, int displayLimit) {
        return "<app package=\"" + packageName + "\" displayLimit=\"" + displayLimit + "\" image=\"${BASE}/promo.png\"/>";
    }

    /**
     * Returns null when show() started no activity.
     */
    private Intent show(Promotion promotion) {
        promotion.show();
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void promotesFirstAppNotInstalledAndUnderItsLimitAndShowCountsIt() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(game.getPackageManager()).installPackage(installed);
        // Trace: installed is skipped because it is installed, atlimit has count 0 against limit 0
        // so it is not under its limit, and once has count 0 against limit 1, so it is chosen.
        String apps = imageApp("com.example.installed", 3) + imageApp("com.example.atlimit", 0)
                + imageApp("com.example.once", 1) + imageApp("com.example.next", 1);

        Promotion promotion = load(apps, 4000);
        assertTrue(promotion.isLoaded());
        assertEquals("com.example.once", promotion.getApp().getPackageName());
        Intent intent = show(promotion);
        assertEquals(PromotionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.example.once", intent.getStringExtra(Promotion.EXTRA_PACKAGE_NAME));
        // getIntExtra's default of 0 would show the extra was missing; 1 marks an image promotion.
        assertEquals(1, intent.getIntExtra(Promotion.EXTRA_PROMOTION_TYPE, 0));
        assertTrue(new File(intent.getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH)).isFile());
        // show() raised the count from 0 to 1 and stored it, so once is now at its limit and a
        // second load of the same campaign picks next.
        assertEquals(1, promotion.getApp().getDisplayCount());

        assertEquals("com.example.next", load(apps, 4000).getApp().getPackageName());
    }

    @Test
    public void campaignWithNoEligibleAppShowsNothing() throws Exception {
        Promotion promotion = load(imageApp("com.example.atlimit", 0), 4000);
        // Having no eligible app is not an error: the loaded callback runs, error stays null, and
        // show() starts nothing.
        assertFalse(promotion.hasPromotion());
        assertNull(error);
        assertNull(show(promotion));
    }

    @Test
    public void failuresReportTheirCodes() throws Exception {
        Promotion promotion = new Promotion(game);
        final int[] codes = new int[2];
        promotion.setListener(new Promotion.Listener() {
            @Override
            public void onPromotionLoaded(Promotion promotion) {
            }

            @Override
            public void onPromotionFailedToLoad(Promotion promotion, int code) {
                codes[0] = code;
            }
        });
        // The missing file fails the load with code 1; waiting for codes[0] != 0 works because no
        // failure code is 0.
        promotion.loadCampaign(server.url("missing.xml"));
        Host.runUiUntil(() -> codes[0] != 0);
        assertEquals(1, codes[0]);

        // The campaign loads but its image cannot be fetched, which is reported as 2.
        load("<app package=\"com.example.noimage\" displayLimit=\"3\" image=\"${BASE}/missing.png\"/>", 4000);
        assertEquals(Integer.valueOf(2), error);

        // loadAndShow keeps its Promotion in a static field and clears it when done; here it ends
        // without starting an activity.
        Promotion.loadAndShow(game);
        Host.runUiUntil(() -> Promotion.promotion == null);
        assertNull(Promotion.promotion);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void videoErrorAndTimeoutFallBackToImage() throws Exception {
        DataSource video = DataSource.toDataSource(server.url("promo.mp4"));
        // setDataSource now throws, so VideoLoader reports an error at once and Promotion falls
        // back to the image, type 1.
        ShadowMediaPlayer.addException(video, new IOException("no video"));
        Intent intent = show(load(VIDEO_APP, 4000));
        assertEquals(1, intent.getIntExtra(Promotion.EXTRA_PROMOTION_TYPE, 0));
        assertTrue(new File(intent.getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH)).isFile());

        // Clears the exception; a 5000 ms preparation against the 1000 ms timeout then times out,
        // again falling back to the image, and the timed-out loader has released itself.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(video, new ShadowMediaPlayer.MediaInfo(30000, 5000));
        intent = show(load(VIDEO_APP, 1000));
        assertEquals(1, intent.getIntExtra(Promotion.EXTRA_PROMOTION_TYPE, 0));
        assertNull(VideoLoader.getCurrentInstance());
    }

    @Test
    public void imagePromotionFitsTheImageAndOpensTheStore() throws Exception {
        Intent intent = show(load(imageApp("com.example.image", 3), 4000));
        ActivityController<PromotionActivity> controller = Robolectric.buildActivity(PromotionActivity.class, intent).setup();
        PromotionActivity activity = controller.get();

        // The default display is 320x470: the 60x90 image fills the height of the 294x432 box.
        View box = activity.findViewById(R.id.content_view);
        // Height is the limit: 90 scales to 432, so the width is 60 × 432 / 90 = 288.
        assertEquals(288, box.getLayoutParams().width);
        assertEquals(432, box.getLayoutParams().height);
        // The decoded bitmap keeps its 60-pixel width; the fitting is done by the box size.
        assertEquals(60, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.banner_image)).getDrawable()).getBitmap().getWidth());

        // Both the image and the validate button open the same store page.
        for (int id : new int[] {R.id.banner_image, R.id.validateBtn}) {
            activity.findViewById(id).performClick();
            assertEquals("market://details?id=com.example.image",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        }
        assertTrue(activity.isFinishing());

        // A second instance from the same intent shows that close finishes without opening
        // anything.
        PromotionActivity closed = Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
        closed.findViewById(R.id.closeBtn).performClick();
        assertTrue(closed.isFinishing());
        assertNull(shadowOf(closed).getNextStartedActivity());

        // Destroying the activity deletes the temporary image file that the intent named.
        controller.destroy();
        assertFalse(new File(intent.getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH)).exists());
    }

    @Test
    public void videoPromotionPlaysOnTheSurfaceAndShowsItsImages() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("promo.mp4")),
                new ShadowMediaPlayer.MediaInfo(30000, 200));
        // The video prepares after 200 ms, well inside the 4000 ms timeout, so the type is 2.
        Intent intent = show(load(VIDEO_APP, 4000));
        assertEquals(2, intent.getIntExtra(Promotion.EXTRA_PROMOTION_TYPE, 0));
        ActivityController<PromotionActivity> controller = Robolectric.buildActivity(PromotionActivity.class, intent).setup();
        PromotionActivity activity = controller.get();

        SurfaceView surface = (SurfaceView) activity.findViewById(R.id.surfaceView);
        // The fake surface holder only records callbacks, so surfaceCreated is called by hand to
        // start playback.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        assertTrue(VideoLoader.getCurrentInstance().getMediaPlayer().isPlaying());
        // The 1280x720 video fills the width of the 294x432 box.
        View box = activity.findViewById(R.id.content_view);
        assertEquals(294, box.getLayoutParams().width);
        // Width is the limit here: 294 × 720 / 1280 = 165.375, truncated to 165.
        assertEquals(165, box.getLayoutParams().height);

        final ImageView header = (ImageView) activity.findViewById(R.id.ivHeader);
        final ImageView logo = (ImageView) activity.findViewById(R.id.ivLogo);
        final ImageView play = (ImageView) activity.findViewById(R.id.ivPlay);
        // The three images arrive off the main thread, so the looper runs until all are set; the
        // logo is set as a background, the others as drawables.
        Host.runUiUntil(() -> header.getDrawable() != null && logo.getBackground() != null && play.getDrawable() != null);
        for (ImageView image : new ImageView[] {header, logo, play}) {
            assertEquals(View.VISIBLE, image.getVisibility());
        }

        surface.performClick();
        assertEquals("market://details?id=com.example.video", shadowOf(activity).getNextStartedActivity().getDataString());
        controller.destroy();
        // Destroying the activity released the video loader, which cleared the current instance.
        assertNull(VideoLoader.getCurrentInstance());
    }
}
