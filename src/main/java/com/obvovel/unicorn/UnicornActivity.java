/*
 * Shows the app's splash image over the game view from onCreate until the game loop has run its
 * first frame. On screens longer than the subclass's maximum aspect ratio, the image keeps that
 * ratio, centred, and the rest of the screen stays plain.
 */
package com.obvovel.unicorn;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;

public abstract class UnicornActivity extends GearActivity {
    protected abstract int GetSplashScreenImageResource();

    protected abstract float GetSplashScreenMaxAspectRatio();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ViewGroup root = getRoot();
        root.setBackgroundColor(Color.BLACK);
        final ImageView splash = new ImageView(this);
        splash.setImageResource(GetSplashScreenImageResource());
        splash.setScaleType(ImageView.ScaleType.FIT_XY);
        splash.setBackgroundColor(Color.BLACK);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        float maxRatio = GetSplashScreenMaxAspectRatio();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        if (longSide > shortSide * maxRatio) {
            int cappedSide = Math.round(shortSide * maxRatio);
            if (metrics.widthPixels > metrics.heightPixels) {
                params.width = cappedSide;
            } else {
                params.height = cappedSide;
            }
        }
        root.addView(splash, params);

        // The task runs on the loop's next frame, so the splash goes once that frame has begun.
        GameLoop.RunOnNextTick(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        root.removeView(splash);
                    }
                });
            }
        });
    }
}
