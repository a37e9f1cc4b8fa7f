/*
 * The engine's game loop on the Java side. Its own thread ticks FrameStart about 60 times a second
 * from Start until Stop. Every call into native code is queued with RunOnNextTick and runs at the
 * start of the next frame on that thread, in the order queued, so native code is only ever entered
 * from the game loop thread.
 */
package com.seldera.gear;

import java.util.ArrayList;
import java.util.List;

public class GameLoop implements Runnable {
    private static final long FRAME_MILLIS = 1000 / 60;

    /**
     * Static, as RunOnNextTick is: tasks queued before a loop exists run on its first frame.
     */
    private static final List<Runnable> tasks = new ArrayList<>();

    private volatile boolean running = false;
    int width = 0;
    int height = 0;

    public static void RunOnNextTick(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public void SetSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Runs every task queued so far; tasks queued while these run wait for the next frame.
     */
    public void FrameStart() {
        final List<Runnable> queued;
        synchronized (tasks) {
            queued = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (Runnable task : queued) {
            task.run();
        }
    }

    public void Start() {
        running = true;
        new Thread(this, "GameLoop").start();
    }

    /**
     * Does not wait for the thread: it may be parked in a task that waits for the UI thread.
     */
    public void Stop() {
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            FrameStart();
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
