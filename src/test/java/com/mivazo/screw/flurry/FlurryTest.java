/*
 * Checks that the game's Flurry wrapper passes an event on to FlurryAgent.logEvent, using a shadow
 * that records calls instead of running the real agent.
 */
package com.mivazo.screw.flurry;

import static org.junit.Assert.assertEquals;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * instrumentedPackages lets Robolectric rewrite the com.flurry.android classes, which the shadow
 * needs to take over logEvent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlurryTest.RecordingFlurryAgent.class, instrumentedPackages = "com.flurry.android")
public class FlurryTest {

    /** Records the events that reach FlurryAgent. */
    @Implements(FlurryAgent.class)
    public static class RecordingFlurryAgent {
        /**
         * Static and never cleared; with one test in the class it holds only that test's events.
         */
        static final List<String> events = new ArrayList<String>();

        @Implementation
        public static FlurryEventRecordStatus logEvent(String event) {
            events.add(event);
            // Reports the event as recorded, as a successful call would.
            return FlurryEventRecordStatus.kFlurryEventRecorded;
        }
    }

    @Test
    public void logEventReachesFlurryAgent() {
        Flurry.logEvent("level_start");
        assertEquals("[level_start]", RecordingFlurryAgent.events.toString());
    }
}
