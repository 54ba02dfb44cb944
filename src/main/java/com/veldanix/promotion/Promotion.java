/*
 * Picks one cross-promotion app from a downloaded campaign, preloads its video or image, and
 * launches PromotionActivity to show it. loadCampaign starts a CampaignLoader, and
 * onCampaignLoaded picks an app and then either prepares its video through VideoLoader or
 * downloads its image through PhotoLoader. A video error or timeout falls back to the image. The
 * loaded flag, app and promotionType set along the way are what show reads to build the intent.
 * The static loadAndShow entry points chain all of this and call show as soon as loading succeeds.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;

public class Promotion implements VideoLoader.Listener {

    /* Debug */
    public static final boolean DEBUG_LOG = false;

    /* Algo */
    private static final String CAMPAIGN_LINK = "https://promo.example/crosspromo/interstitiel/interstitiel_android.xml?app=";
    /**
     * Milliseconds given to VideoLoader for preparing the video; on onVideoTimedOut the image
     * promotion is loaded instead.
     */
    private static final long DEFAULT_VIDEO_PREPARE_TIME_OUT = 4000;

    /* Intent Extra */
    public static final String EXTRA_TMP_IMAGE_PATH = "com.veldanix.EXTRA_TMP_IMAGE_PATH";
    public static final String EXTRA_IMAGE_URL = "com.veldanix.EXTRA_IMAGE_URL";
    public static final String EXTRA_PROMOTION_TYPE = "com.veldanix.EXTRA_PROMOTION_TYPE";
    public static final String EXTRA_PACKAGE_NAME = "com.veldanix.EXTRA_PACKAGE_NAME";
    public static final String EXTRA_HEADER_IMAGE_PATH = "com.veldanix.EXTRA_HEADER_IMAGE_PATH";
    public static final String EXTRA_LOGO_IMAGE_PATH = "com.veldanix.EXTRA_LOGO_IMAGE_PATH";
    public static final String EXTRA_PLAY_IMAGE_PATH = "com.veldanix.EXTRA_PLAY_IMAGE_PATH";
    public static final String EXTRA_VIDEO_URL = "com.veldanix.EXTRA_VIDEO_URL";
    public static final String EXTRA_VIDEO_WIDTH = "com.veldanix.EXTRA_VIDEO_WIDTH";
    public static final String EXTRA_VIDEO_HEIGHT = "com.veldanix.EXTRA_VIDEO_HEIGHT";

    /* Video Loader */
    VideoLoader videoLoader;

    /* Promotion type: 1 = image, 2 = video */
    private int promotionType;

    /* Static */
    private static final String TAG = Promotion.class.getSimpleName();
    /**
     * Keeps the promotion started by loadAndShow reachable while it loads; that method's listener
     * clears it on every outcome.
     */
    static Promotion promotion;

    /* Member */
    Activity activity;
    Listener listener;
    Campaign campaign;
    /**
     * Set only when an image has downloaded or a video has prepared; show does nothing while it is
     * false.
     */
    boolean loaded;
    Campaign.App app;
    CampaignLoader campaignLoader;
    PhotoLoader photoLoader;
    private long videoTimeout;
    String tmpImagePath;

    /**
     * Instantiates a new promotion.
     *
     * @param activity the activity
     */
    public Promotion(Activity activity) {
        this(activity, DEFAULT_VIDEO_PREPARE_TIME_OUT);
    }

    public Promotion(Activity activity, long timeout) {
        this.activity = activity;
        this.listener = null;
        this.loaded = false;
        this.app = null;
        this.campaignLoader = null;
        this.photoLoader = null;
        this.tmpImagePath = null;
        this.videoTimeout = timeout;
    }

    /**
     * Sets the listener.
     *
     * @param listener the new listener
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Load campaign.
     *
     * @param url the url
     */
    public void loadCampaign(String url) {
        // Each call replaces campaignLoader, and both callbacks clear it once they have handled
        // the result.
        campaignLoader = new CampaignLoader(activity, url, new CampaignLoader.Listener() {

            @Override
            public void onCampaignLoaded(Campaign campaign) {
                Promotion.this.onCampaignLoaded(campaign);
                campaignLoader = null;
            }

            @Override
            public void onCampaignFailedToLoad(int error) {
                // A campaign failure reaches the listener as error 1, on the UI thread; an image
                // failure uses error 2.
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPromotionFailedToLoad(
                                    Promotion.this, 1);
                        }
                    });
                }
                campaignLoader = null;
            }

        });
        campaignLoader.load();
    }


    private void onCampaignLoaded(Campaign campaign) {
        this.campaign = campaign;

        /* Find an app */
        for (int i = 0; i < campaign.getApps().size(); ++i) {
            Campaign.App a = campaign.getApps().get(i);
            if (a.getDisplayCount() >= a.getDisplayLimit()
                    || Utils.isAppInstalled(activity, a.getPackageName())) {
                continue;
            }
            app = a;
            break;
        }
        // When nothing qualifies the listener still gets onPromotionLoaded, but loaded stays false
        // and hasPromotion returns false. That is how callers tell an empty campaign from a
        // failure.
        if (app != null) {
            if (app.hasVideo()) {
                loadVideoPromotion();
            } else {
                loadImagePromotion();
            }
        } else if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onPromotionLoaded(Promotion.this);
                }
            });
        }
    }

    private void loadVideoPromotion() {
        // The VideoLoader is created and started on the UI thread. It reports back through this
        // class's onVideoPrepared, onVideoError and onVideoTimedOut.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoLoader = new VideoLoader(videoTimeout, app.getVideoUrl());
                videoLoader.setListener(Promotion.this);

                videoLoader.start();
            }
        });
    }

    private void loadImagePromotion() {
        // A single-thread loader fetches only the app's image. PhotoLoader already posts these
        // callbacks on the UI thread, and the loader is shut down and dropped after either result.
        photoLoader = new PhotoLoader(activity, 1, new PhotoLoader.Listener() {
            @Override
            public void onPhotoLoaded(String url, String tmpPath) {
                Promotion.this.onPhotoLoaded(url, tmpPath);
                photoLoader.shutdown();
                photoLoader = null;
            }

            @Override
            public void onPhotoFailedToLoad(String url, int error) {
                if (listener != null) {
                    // This is also the final outcome when a video promotion fell back to its image
                    // and that download failed.
                    listener.onPromotionFailedToLoad(Promotion.this, 2);
                }
                photoLoader.shutdown();
                photoLoader = null;
            }

        });
        photoLoader.load(app.getImageUrl());
    }

    private void onPhotoLoaded(String url, String tmpPath) {
        loaded = true;
        tmpImagePath = tmpPath;
        // Type 1 tells PromotionActivity to show the file at tmpImagePath.
        promotionType = 1;
        if (listener != null) {
            listener.onPromotionLoaded(Promotion.this);
        }
    }

    /**
     * Checks if is loaded.
     *
     * @return true, if is loaded
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Checks for promotion.
     *
     * @return true, if successful
     */
    public boolean hasPromotion() {
        return app != null;
    }

    /**
     * Gets the app.
     *
     * @return the app
     */
    public Campaign.App getApp() {
        return app;
    }

    /**
     * Show.
     */
    public void show() {
        if (loaded && app != null) {
            // The display count is what onCampaignLoaded compares with each app's display limit.
            campaign.increaseDisplayCount(activity, app);
            Intent intent = new Intent(activity.getApplicationContext(),
                    PromotionActivity.class);
            intent.putExtra(EXTRA_TMP_IMAGE_PATH, tmpImagePath);
            intent.putExtra(EXTRA_IMAGE_URL, app.getImageUrl());
            intent.putExtra(EXTRA_PACKAGE_NAME, app.getPackageName());
            intent.putExtra(EXTRA_PROMOTION_TYPE, promotionType);
            // Video extras are added whenever the app has a video, even after an image fallback.
            // PromotionActivity picks the layout from EXTRA_PROMOTION_TYPE, not from these extras.
            if(app.hasVideo()){
                intent.putExtra(EXTRA_VIDEO_URL, app.getVideoUrl());
                intent.putExtra(EXTRA_VIDEO_WIDTH, app.getVideoWidth());
                intent.putExtra(EXTRA_VIDEO_HEIGHT, app.getVideoHeight());

                intent.putExtra(EXTRA_HEADER_IMAGE_PATH, app.getHeaderImageUrl());
                intent.putExtra(EXTRA_LOGO_IMAGE_PATH, app.getLogoImageUrl());
                intent.putExtra(EXTRA_PLAY_IMAGE_PATH, app.getPlayImageUrl());
            }
            activity.startActivity(intent);
            // fade_in animates the new activity in, and 0 means the current one leaves without
            // animation.
            activity.overridePendingTransition(R.anim.fade_in, 0);
        }
    }

    @Override
    public void onVideoPrepared(VideoLoader loader) {
        loaded = true;
        // Type 2 makes PromotionActivity take the prepared MediaPlayer from VideoLoader rather
        // than an image file.
        promotionType = 2;
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onPromotionLoaded(Promotion.this);
                }
            });
        }
    }

    @Override
    public void onVideoError(VideoLoader loader, int error) {
        // Video errors and timeouts both fall back to downloading the image, so the listener only
        // ever sees image success or image failure.
        loadImagePromotion();
    }

    @Override
    public void onVideoTimedOut(VideoLoader loader) {
        loadImagePromotion();
    }

    /**
     * Load and show.
     *
     * @param activity the activity
     * @param timeout the timeout
     * @param campaignUrl the campaign data url
     */
    private static void loadAndShow(final Activity activity, long timeout, String campaignUrl) {
        // Each call replaces the static reference, so only the most recent loadAndShow is held by
        // it.
        promotion = new Promotion(activity, timeout);
        promotion.setListener(new Listener() {

            @Override
            public void onPromotionLoaded(final Promotion promo) {
                // False means no app qualified, so there is nothing to show.
                if (promo.hasPromotion()) {
                    // show must run on the UI thread because it starts an activity. The static
                    // reference is cleared only after show returns.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            promo.show();
                            Promotion.promotion = null;
                        }
                    });
                } else {
                    Promotion.promotion = null;
                }
            }

            @Override
            public void onPromotionFailedToLoad(Promotion promo, int error) {
                Promotion.promotion = null;
            }

        });
        promotion.loadCampaign(campaignUrl);
    }

    /**
     * Load and show a promotion.
     *
     * @param activity the activity
     */
    public static void loadAndShow(Activity activity) {
        // The campaign URL is CAMPAIGN_LINK with the calling app's package name appended as the
        // app query value.
        loadAndShow(activity, DEFAULT_VIDEO_PREPARE_TIME_OUT, CAMPAIGN_LINK + Utils.getPackageName(activity));
    }

    /**
     * Load and show a promotion.
     * @param videoTimeout if video not loaded in videoTimeout millisecond then fallback to image
     * @param activity the activity
     */
    public static void loadAndShow(Activity activity, long videoTimeout) {
        loadAndShow(activity, videoTimeout, CAMPAIGN_LINK + Utils.getPackageName(activity));
    }

    /**
     * onPromotionLoaded is called both when media is ready and when no app qualified; check
     * hasPromotion to tell them apart.
     */
    public interface Listener {

        /**
         * On promotion loaded.
         *
         * @param promotion the promotion
         */
        void onPromotionLoaded(Promotion promotion);

        /**
         * On promotion failed to load.
         *
         * @param promotion the promotion
         * @param error the error
         */
        void onPromotionFailedToLoad(Promotion promotion, int error);

    }


}
