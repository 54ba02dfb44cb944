/*
 * Test helper that pumps the main looper until a condition holds.
 */
package com.ads.ad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper, its clock moving on with real time, as the device's UI thread does while other threads work. */
public class Host {
    public static void runUiUntil(BooleanSupplier done) throws InterruptedException {
        // Each round moves looper time by 10 ms and sleeps 10 ms, for at most 1000 rounds, about
        // ten seconds; it returns even if done never holds, so callers assert afterwards.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
