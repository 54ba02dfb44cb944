/*
 * Reads a campaign document into an ordered list of App records and keeps each package's display
 * count in private shared preferences, so counts survive restarts. parse walks the XML once,
 * creating an App for every app start tag and seeding its count from the stored value.
 * increaseDisplayCount later raises the in-memory count and writes it back under the same
 * package-name key. The preferences file is the only state shared between loads, which is why a
 * later parse of the same campaign sees earlier displays.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The apps of a campaign, in the order of its XML:
 * <pre>
 * &lt;campaign&gt;
 *     &lt;app package="..." displayLimit="3" image="URL"
 *          video="URL" videoWidth="720" videoHeight="1080" header="URL" logo="URL" play="URL"/&gt;
 * &lt;/campaign&gt;
 * </pre>
 * The video attributes are there only for an app that has a video. How often each package was shown
 * is kept on the device.
 */
public class Campaign {

    /**
     * Name of the preferences file; parse reads counts from it and increaseDisplayCount writes
     * them, both keyed by package name.
     */
    private static final String PREFS_NAME = "promotion_display_counts";

    private final List<App> apps = new ArrayList<App>();

    /**
     * Returns the list itself, not a copy, so a caller that changes it changes the campaign.
     */
    public List<App> getApps() {
        return apps;
    }

    /**
     * Increments first and then stores the new value, so memory and storage agree; an app at 0
     * becomes 1 in both. apply() updates the in-memory preferences at once and writes the file in
     * the background, so a parse started right afterwards already reads 1.
     */
    public void increaseDisplayCount(Context context, App app) {
        app.displayCount++;
        getPreferences(context).edit().putInt(app.packageName, app.displayCount).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Any start tag not named app, including campaign itself, is skipped, so app tags are
     * collected in document order wherever they sit. A missing or non-numeric displayLimit, or a
     * video without numeric videoWidth and videoHeight, makes Integer.parseInt throw
     * NumberFormatException and the whole parse fails.
     */
    static Campaign parse(Context context, InputStream is) throws XmlPullParserException, IOException {
        SharedPreferences preferences = getPreferences(context);
        Campaign campaign = new Campaign();
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser work it out from the document.
        parser.setInput(is, null);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG || !"app".equals(parser.getName())) {
                continue;
            }
            App app = new App();
            app.packageName = parser.getAttributeValue(null, "package");
            app.displayLimit = Integer.parseInt(parser.getAttributeValue(null, "displayLimit"));
            app.imageUrl = parser.getAttributeValue(null, "image");
            app.videoUrl = parser.getAttributeValue(null, "video");
            // Without a video attribute the size stays 0 and the header, logo and play URLs stay
            // null, and hasVideo reports false.
            if (app.videoUrl != null) {
                app.videoWidth = Integer.parseInt(parser.getAttributeValue(null, "videoWidth"));
                app.videoHeight = Integer.parseInt(parser.getAttributeValue(null, "videoHeight"));
                app.headerImageUrl = parser.getAttributeValue(null, "header");
                app.logoImageUrl = parser.getAttributeValue(null, "logo");
                app.playImageUrl = parser.getAttributeValue(null, "play");
            }
            // A package never shown before has no stored key and starts at 0.
            app.displayCount = preferences.getInt(app.packageName, 0);
            campaign.apps.add(app);
        }
        return campaign;
    }

    public static class App {
        private String packageName;
        private int displayLimit;
        private int displayCount;
        private String imageUrl;
        private String videoUrl;
        private int videoWidth;
        private int videoHeight;
        private String headerImageUrl;
        private String logoImageUrl;
        private String playImageUrl;

        public String getPackageName() {
            return packageName;
        }

        public int getDisplayLimit() {
            return displayLimit;
        }

        public int getDisplayCount() {
            return displayCount;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public boolean hasVideo() {
            return videoUrl != null;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public String getHeaderImageUrl() {
            return headerImageUrl;
        }

        public String getLogoImageUrl() {
            return logoImageUrl;
        }

        public String getPlayImageUrl() {
            return playImageUrl;
        }
    }
}
