/*
 * Static helper that passes event names straight to the FlurryAgent analytics library.
 */
package com.mivazo.screw.flurry;

import com.flurry.android.FlurryAgent;

public class Flurry
{
    public static void init(String apiKey) {
    }

    public static void logEvent(String event) {
        FlurryAgent.logEvent(event);
    }
}
