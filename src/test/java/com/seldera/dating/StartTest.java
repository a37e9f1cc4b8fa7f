/*
 * Runs against the activity that AppTestBase starts. The first test checks that
 * splashBeforeFirstFrame is an ImageView. Once settled, it checks that the root has one child,
 * Billing is the Android one, this activity is registered, the screen is kept on and a "created"
 * native call arrives. The second test checks that resume and pause arrive tagged "GameLoop", and
 * that stopping ends the paused-without-stop state.
 */
package com.seldera.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import android.widget.ImageView;

import com.seldera.gear.Billing;
import com.seldera.gear.BillingAndroid;
import com.seldera.gear.GearActivity;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void startShowsTheSplashUntilTheFirstFrameAndTellsNativeCode() throws Exception {
        assertTrue(splashBeforeFirstFrame instanceof ImageView);
        settle();
        assertEquals(1, GearActivity.getRoot().getChildCount());
        assertTrue(Billing.Instance() instanceof BillingAndroid);
        assertSame(activity, GearActivity.getInstance());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(awaitNative("created")[0] != null);
    }

    @Test
    public void lifecycleReachesNativeCodeOnTheGameLoop() throws Exception {
        assertEquals("GameLoop", awaitNative("resume", 1).get(0)[1]);
        controller.pause();
        // This holds only between pause and stop; the stop below must clear it.
        assertTrue(activity.isPausedWithoutStop());
        assertEquals("GameLoop", awaitNative("pause", 1).get(0)[1]);
        controller.stop();
        assertTrue(!activity.isPausedWithoutStop());
    }
}
