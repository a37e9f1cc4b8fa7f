/*
 * Checks that forceResize stores 800 by 600 on GearView's static loop and runs a frame before
 * returning, shown by a task queued with GameLoop.RunOnNextTick having already run.
 */
package com.seldera.gear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldera.dating.AppTestBase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class EngineTest extends AppTestBase {
    @Test
    public void forceResizeSetsTheSizeAndRunsAFrame() {
        AtomicBoolean ran = new AtomicBoolean();
        GameLoop.RunOnNextTick(() -> ran.set(true));
        activity.forceResize(800, 600);
        assertEquals(800, GearView.s_loop.width);
        assertEquals(600, GearView.s_loop.height);
        assertTrue(ran.get());
    }
}
