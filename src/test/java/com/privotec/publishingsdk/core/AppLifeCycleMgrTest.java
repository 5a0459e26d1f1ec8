/*
 * Drives an AppLifeCycleMgr through resume and stop calls while Robolectric's shadow clock moves
 * forward, checking how the gap between a stop and the next resume decides whether a session
 * continues, and how foreground time adds up.
 */
package com.privotec.publishingsdk.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.privotec.publishingsdk.core.utils.PSDKTimeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLifeCycleMgrTest {
    @Test
    public void resumeStateDecidesTheSessionNumberAndSessionTime() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final PSDKTimeManager time = new PSDKTimeManager();
        final AppLifeCycleMgr lifeCycle = new AppLifeCycleMgr(time);

        lifeCycle.onResume(activity);
        assertEquals(1, lifeCycle.getSessionNumber());

        advance(60);
        lifeCycle.onStop();
        // A 30 s gap keeps session 1, whose time holds only the 60 s before the stop.
        advance(30);
        lifeCycle.onResume(activity);
        assertEquals(1, lifeCycle.getSessionNumber());
        assertEquals(60000, time.getTotalSessionTime());

        advance(30);
        lifeCycle.onStop();
        // A 31 s gap starts session 2.
        advance(31);
        lifeCycle.onResume(activity);
        assertEquals(2, lifeCycle.getSessionNumber());
        advance(15);
        // Only foreground time counts: 60 + 30 + 15 = 105 s.
        assertEquals(105000, time.getTotalGameTime());
        assertEquals(15000, time.getTotalSessionTime());

        // A fresh instance still counts on to 3, so the session number outlives the object.
        final AppLifeCycleMgr nextLaunch = new AppLifeCycleMgr(new PSDKTimeManager());
        nextLaunch.onResume(activity);
        assertEquals(3, nextLaunch.getSessionNumber());
    }

    private static void advance(final long seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }
}
