/*
 * The view the game draws in. Creating it creates and starts the game loop, and its size changes
 * become the size the game draws at.
 */
package com.seldera.gear;

import android.content.Context;
import android.view.SurfaceView;

public class GearView extends SurfaceView {
    /**
     * The running loop; GearActivity stops and clears it when the activity is destroyed.
     */
    public static GameLoop s_loop;

    public GearView(Context context) {
        super(context);
        s_loop = new GameLoop();
        s_loop.Start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (s_loop != null) {
            s_loop.SetSize(w, h);
        }
    }
}
