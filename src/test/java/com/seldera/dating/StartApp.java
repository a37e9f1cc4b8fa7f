package com.seldera.dating;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.seldera.gear.GameLoop;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in its host, Robolectric: `mvn -q test -Dtest=StartApp`. It launches
 * DSMainActivity, prints the screen while the splash shows and after a few game loop frames, with
 * the app's log, then pauses, stops and destroys the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // Holds the game loop's first frame until the splash has been printed.
        CountDownLatch firstFrame = new CountDownLatch(1);
        GameLoop.RunOnNextTick(() -> {
            try { firstFrame.await(); } catch (InterruptedException ignored) {}
        });
        ActivityController<DSMainActivity> controller = Robolectric.buildActivity(DSMainActivity.class).setup();
        System.out.println("== Screen after start:");
        print(controller.get().getWindow().getDecorView(), "  ");

        firstFrame.countDown();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== Screen after a few frames:");
        print(controller.get().getWindow().getDecorView(), "  ");

        controller.pause().stop().destroy();
        System.out.println("== Destroyed");
    }

    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)");
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            line += " image " + view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
