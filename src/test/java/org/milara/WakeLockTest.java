/*
 * Checks that WakeLock.configure on a live activity answers 42 and leaves a wake lock held, and
 * answers -1 when given no activity.
 */
package org.milara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class WakeLockTest {
    @Test
    public void configureHoldsTheLockOrAnswersMinusOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(42, new WakeLock(activity).configure());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // With a null context, configure is expected to return -1 and not throw.
        assertEquals(-1, new WakeLock(null).configure());
    }
}
