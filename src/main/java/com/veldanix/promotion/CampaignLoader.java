/*
 * Downloads the campaign XML over HTTP on a new thread, passes the stream to Campaign.parse, and
 * calls exactly one listener method from that thread. A caller must switch to the UI thread itself
 * before touching views. Each load() starts a fresh thread, so repeated calls run side by side.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches and parses the campaign on a thread of its own, and reports to the listener from that
 * thread. Any failure, to fetch or to parse, reports error code 1.
 */
public class CampaignLoader {

    private final Context context;
    private final String url;
    private final Listener listener;

    public CampaignLoader(Activity activity, String url, Listener listener) {
        // Keeps the application context so the background thread holds no reference to the
        // activity; it is only used to reach the display-count preferences.
        this.context = activity.getApplicationContext();
        this.url = url;
        this.listener = listener;
    }

    public void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Campaign campaign;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Connecting and reading are each capped at 30 seconds, so a stalled server
                    // ends in a failure report rather than a thread that waits forever.
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.setInstanceFollowRedirects(true);
                    // For an HTTP error status this throws, which lands in the catch and reports
                    // code 1.
                    InputStream is = conn.getInputStream();
                    try {
                        campaign = Campaign.parse(context, is);
                    } finally {
                        is.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    listener.onCampaignFailedToLoad(1);
                    return;
                }
                // Outside the try, so an exception thrown by the listener is not reported as a
                // load failure.
                listener.onCampaignLoaded(campaign);
            }
        }).start();
    }

    public interface Listener {
        void onCampaignLoaded(Campaign campaign);
        void onCampaignFailedToLoad(int error);
    }
}
