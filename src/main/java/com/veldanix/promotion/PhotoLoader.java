/*
 * Downloads images on a fixed-size thread pool into per-URL cache files and reports each outcome
 * back on the activity's UI thread. load queues one task per URL. The task runs downloadImage,
 * which streams the HTTP response into the file given by Utils.getCacheFile, and then posts either
 * onPhotoLoaded with that file's absolute path or onPhotoFailedToLoad. The activity is held only
 * weakly. shutdown lets downloads already queued finish but refuses new ones.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoLoader {

	ExecutorService executorService;
    /**
     * Weak reference, so a loader still running tasks does not by itself keep the activity alive.
     */
    private WeakReference<Activity> activity;
	private String url;
	private Listener listener;

	public PhotoLoader(Activity activity, int numThreads, Listener listener) {
		this.activity = new WeakReference<Activity>(activity);
		this.listener = listener;
    	executorService = Executors.newFixedThreadPool(numThreads);
	}

    void load(final String url) {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				// The cache file is looked up again from the same URL, so the listener gets the
				// path downloadImage wrote to. Failures are always reported with error code 1.
				final boolean ok = downloadImage(url);
				if(ok) {
					final File f = Utils.getCacheFile(activity.get(), url);
					activity.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onPhotoLoaded(url, f.getAbsolutePath());
						}
					});
				}else {
					activity.get().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onPhotoFailedToLoad(url, 1);
						}
					});
				}
			}
		});
    }
	
	public void shutdown() {
		executorService.shutdown();
	}
	
	private boolean downloadImage(String url) {
		// Any exception, from a malformed URL, a connect or read timeout of 30 seconds each, or a
		// file write, is caught here and turned into false.
		try {
	        File f = Utils.getCacheFile(activity.get(), url);
	        URL imageUrl = new URL(url);
	        HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
	        conn.setConnectTimeout(30000);
	        conn.setReadTimeout(30000);
	        conn.setInstanceFollowRedirects(true);
	        // Try-with-resources closes both streams before the finally block disconnects the
	        // connection.
	        try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(f)) {
	            Utils.copyStream(is, os);
	        } finally {
	            conn.disconnect();
	        }
	        return true;
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
	
    public interface Listener {
        void onPhotoLoaded(String url, String localPath);
        void onPhotoFailedToLoad(String url, int error);
    }
    
}
