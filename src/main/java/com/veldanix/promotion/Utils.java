/*
 * Small static helpers for the promotion code: naming cache files after URLs, copying streams,
 * decoding image files, checking whether a package is installed, and opening a package's store
 * page.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers shared by the promotion classes: cache files, streams, bitmaps, packages and the store.
 */
public class Utils {

    /**
     * The file in the app's cache directory that holds the download of this URL.
     */
    public static File getCacheFile(Context context, String url) {
        // The name comes from the URL's hash code, so one URL always maps to one file and a later
        // download replaces it; two URLs with equal hash codes share a file. toHexString treats
        // the hash as unsigned, so a hash of -1 gives promotion_ffffffff.
        return new File(context.getCacheDir(), "promotion_" + Integer.toHexString(url.hashCode()));
    }

    /**
     * Copies 8192 bytes at a time until read returns -1; neither stream is closed or flushed here,
     * so the caller owns both.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
    }

    /**
     * Decodes the file, or returns null when it can't be read or is not an image.
     */
    public static Bitmap getBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra details; only whether the lookup succeeds matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static void openStore(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
