/*
 * Shows a prepared promotion as a centered dialog box and sends the user to the store when it is
 * tapped. onCreate reads the extras written by Promotion.show. It sizes a content box to fit
 * within 92% of the screen at the media's aspect ratio, and then shows either the downloaded
 * banner image or VideoLoader's MediaPlayer on a SurfaceView. For video it also downloads header,
 * logo and play images on a two-thread PhotoLoader and fades each in as it arrives. onDestroy
 * releases the player and loaders and deletes every image file collected.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PromotionActivity extends Activity implements PhotoLoader.Listener {

    private static final String TAG = PromotionActivity.class.getSimpleName();

    /* Media player */
    private MediaPlayer mediaPlayer;

    /* Urls */
    private String videoUrl;
    private String headerImageUrl;
    private String logoImageUrl;
    private String playImageUrl;
    private String imageUrl;
    private String packageName;

    /* Images */
    private String tmpImagePath;

    /* Photo loader */
    private PhotoLoader photoLoader;
    /**
     * Local image files to delete in onDestroy: the banner handed over by Promotion plus every
     * overlay image downloaded here.
     */
    private List<String> cachedImages = new ArrayList<String>();

    private int widthPixel;
    private int heightPixel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promotion);

        Intent intent = getIntent();
        tmpImagePath = intent.getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH);
        packageName = intent.getStringExtra(Promotion.EXTRA_PACKAGE_NAME);
        imageUrl = intent.getStringExtra(Promotion.EXTRA_IMAGE_URL);
        videoUrl = intent.getStringExtra(Promotion.EXTRA_VIDEO_URL);
        headerImageUrl = intent.getStringExtra(Promotion.EXTRA_HEADER_IMAGE_PATH);
        logoImageUrl = intent.getStringExtra(Promotion.EXTRA_LOGO_IMAGE_PATH);
        playImageUrl = intent.getStringExtra(Promotion.EXTRA_PLAY_IMAGE_PATH);

        /* 1 = image promotion, 2 = video promotion */
        int promotionType = intent.getIntExtra(Promotion.EXTRA_PROMOTION_TYPE, 1);

        // Screen size in pixels, from which both show methods derive their 92% size limits.
        Display display = getWindowManager().getDefaultDisplay();
        widthPixel = display.getWidth();
        heightPixel = display.getHeight();

        if(tmpImagePath != null){
            cachedImages.add(tmpImagePath);
        }

        if(promotionType == 2){
            // Overlay downloads start before the video view is set up. onPhotoLoaded matches each
            // returned URL against the three fields to find its ImageView.
            photoLoader = new PhotoLoader(this, 2, this);
            if(headerImageUrl != null) photoLoader.load(headerImageUrl);
            if(logoImageUrl != null) photoLoader.load(logoImageUrl);
            if(playImageUrl != null) photoLoader.load(playImageUrl);
        }

        if(promotionType == 1) {
            showImagePromotion(tmpImagePath);
        }else if (promotionType == 2){
            showVideoPromotion();
        }else{
            Log.e(TAG, "Unknown promotion type " + promotionType);
        }
    }


    private void showVideoPromotion() {
        mediaPlayer = VideoLoader.getCurrentInstance().getMediaPlayer();
        // With no player there is nothing to play, so the activity closes straight away.
        if (mediaPlayer == null) {
            finish();
            return;
        } else {
            final SurfaceView videoView = findViewById(R.id.surfaceView);

            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStore();
                }
            });
            // The player can draw only once the surface exists. It starts when the surface is
            // created. When the surface is destroyed it is detached and paused, and it resumes if
            // a new surface is created.
            videoView.getHolder().addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    mediaPlayer.setDisplay(surfaceHolder);
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    Log.e(TAG, "Surface destroyed");
                    mediaPlayer.setDisplay(null);
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                }
            });


            // The banner view is hidden so that only the video surface and its overlays show.
            findViewById(R.id.banner_image).setVisibility(View.INVISIBLE);

            // Used when Promotion supplied no video size.
            int DEFAULT_VIDEO_WIDTH = 720;
            int DEFAULT_VIDEO_HEIGHT = 1080;

            int videoWidth = getIntent().getIntExtra(Promotion.EXTRA_VIDEO_WIDTH, DEFAULT_VIDEO_WIDTH);
            int videoHeight = getIntent().getIntExtra(Promotion.EXTRA_VIDEO_HEIGHT, DEFAULT_VIDEO_HEIGHT);

            int MAX_VIDEO_WIDTH = (int) (widthPixel * 0.92);
            int MAX_VIDEO_HEIGHT = (int) (heightPixel * 0.92);

            int dialogWidth;
            int dialogHeight;

            // Whichever side hits its limit first sets the scale. For example, on 1080x1920 the
            // limits are 993x1766 (ratio 0.562); a 720x1080 video (0.667) is wider, so the box
            // becomes 993 wide and 993/720*1080 = 1489 high.
            float propVideo = ((float) videoWidth / (float) videoHeight);
            float propMax = ((float) MAX_VIDEO_WIDTH / (float) MAX_VIDEO_HEIGHT);

            if (propVideo > propMax) {
                dialogWidth = MAX_VIDEO_WIDTH;
                dialogHeight = (int) ((float) MAX_VIDEO_WIDTH / (float) videoWidth * videoHeight);
            } else {
                dialogWidth = (int) ((float) MAX_VIDEO_HEIGHT / (float) videoHeight * videoWidth);
                dialogHeight = MAX_VIDEO_HEIGHT;
            }

            layoutContentView(dialogWidth, dialogHeight);

        }
    }

    private void showImagePromotion(String imagePath) {
        findViewById(R.id.video_view).setVisibility(View.INVISIBLE);
        ImageView imageView = findViewById(R.id.banner_image);

        int MAX_IMAGE_WIDTH = (int) (widthPixel * 0.92);
        int MAX_IMAGE_HEIGHT = (int) (heightPixel * 0.92);
        int  dialogWidth;
        int dialogHeight;

        Bitmap bitmap = Utils.getBitmap(imagePath);
        if(bitmap != null){
            imageView.setImageBitmap(bitmap);
            // The image is fitted to the full maximum width unless that makes it too tall. For
            // example, a 600x400 bitmap on 1080x1920 gives 993*400/600 = 662 < 1766, so the box is
            // 993x662. An undecodable file leaves the box at the full 993x1766.
            if((float)MAX_IMAGE_WIDTH*bitmap.getHeight()/bitmap.getWidth() < MAX_IMAGE_HEIGHT){
                dialogWidth = MAX_IMAGE_WIDTH;
                dialogHeight = (int) ((float)MAX_IMAGE_WIDTH*bitmap.getHeight()/bitmap.getWidth());
            }else{
                dialogHeight = MAX_IMAGE_HEIGHT;
                dialogWidth = (int) ((float)MAX_IMAGE_HEIGHT*bitmap.getWidth()/bitmap.getHeight());
            }
        }else{
            dialogWidth = MAX_IMAGE_WIDTH;
            dialogHeight = MAX_IMAGE_HEIGHT;
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });

        layoutContentView(dialogWidth, dialogHeight);
    }

    private void layoutContentView(int dialogWidth, int dialogHeight) {
        /* Get views resize content */
        RelativeLayout content = findViewById(R.id.content_view);

        // The cast requires content_view's parent to be a FrameLayout. Gravity CENTER centres the
        // resized box on screen.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)content.getLayoutParams();
        params.width = dialogWidth;
        params.height = dialogHeight;
        params.gravity = Gravity.CENTER;
        content.setLayoutParams(params);

        /* Add listener */
        ImageView button = findViewById(R.id.closeBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });

        button = findViewById(R.id.validateBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStore();
            }
        });
    }

    /**
     * Does nothing if the file cannot be decoded. Otherwise it makes the view visible and fades it
     * in, setting the bitmap either as a background drawable or as the image content.
     */
    private void displayImage(int visibleId, String path, boolean isBackground){
        Bitmap bitmap = Utils.getBitmap(path);
        if(bitmap != null){
            ImageView image = findViewById(visibleId);
            image.setVisibility(View.VISIBLE);

            if(isBackground){
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                //noinspection deprecation
                image.setBackgroundDrawable(bitmapDrawable);
            }else{
                image.setImageBitmap(bitmap);
            }

            Animation fade_in_anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            image.startAnimation(fade_in_anim);
        }
    }

    @Override
    public void onPhotoLoaded(String url, String tmpPath) {
        // The path is recorded before matching, so the file is deleted on destroy even if it
        // matches no field. A URL equal to several fields is shown in each.
        cachedImages.add(tmpPath);
        if(url.equals(headerImageUrl)) displayImage(R.id.ivHeader, tmpPath, false);
        if(url.equals(logoImageUrl)) displayImage(R.id.ivLogo, tmpPath, true);
        if(url.equals(playImageUrl)) displayImage(R.id.ivPlay, tmpPath, false);
    }

    @Override
    public void onPhotoFailedToLoad(String url, int error) {
    }

    private void openStore() {
        Utils.openStore(this, packageName);
        // The activity closes once the store has been asked to open.
        finish();
    }

    private void back() {
        finish();
        // Called after finish so that fade_out applies to this activity's exit.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Released here and set to null so that no later code reaches a released player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(photoLoader != null){
            photoLoader.shutdown();
        }

        VideoLoader videoLoader = VideoLoader.getCurrentInstance();
        if(videoLoader != null){
            videoLoader.release();
        }

        // Deleting the files removes both the banner from Promotion and every downloaded overlay
        // image. The result of delete is ignored.
        for(String image : cachedImages){
            File file = new File(image);
            file.delete();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.fade_out);
    }


    @Override
    public void finish() {
        super.finish();
    }

}
