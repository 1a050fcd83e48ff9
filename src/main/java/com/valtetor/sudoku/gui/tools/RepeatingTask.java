/*
 * Drives a Runnable on the main looper that posts itself again. start posts the first tick; each
 * tick passes the count and the total run time to onTick, then either stops or schedules itself
 * one period after the previous planned time. stop folds the current run into timeElapsed, so time
 * never counts while the task is stopped.
 */
package com.valtetor.sudoku.gui.tools;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Calls onTick on the main thread every period while started. The repeat count and the time spent
 * running carry over a stop and a later start, and through saveState / restoreState.
 */
public abstract class RepeatingTask {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int periodMs;
    private boolean running = false;
    private int repeatCount = 0;
    // Time run before the current start; the current run adds uptime since startedAt.
    private long timeElapsed = 0;
    private long startedAt;
    private long nextTickAt;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick can still arrive after onTick called stop itself and returned false, because
            // it is reposted after stop has removed the callbacks; this check ends it.
            if (!running)
                return;
            // The count passed is the value before the increment, so the first tick gets 0.
            if (onTick(repeatCount++, timeElapsed + SystemClock.uptimeMillis() - startedAt)) {
                stop();
            } else {
                // Scheduled on fixed times, so slow ticks do not make the loop drift.
                nextTickAt += periodMs;
                handler.postAtTime(this, nextTickAt);
            }
        }
    };

    public RepeatingTask(int periodMs) {
        this.periodMs = periodMs;
    }

    /**
     * @return true to stop the loop, false to keep it going.
     */
    protected abstract boolean onTick(int repeatCount, long timeElapsed);

    /**
     * Starts the loop with a tick at once. Starting a running task does nothing, so there is never
     * more than one loop.
     */
    public void start() {
        if (running)
            return;
        running = true;
        startedAt = SystemClock.uptimeMillis();
        // With periodMs 1000 and a start at uptime 5000, ticks are planned for 5000, 6000, 7000
        // and so on.
        nextTickAt = startedAt;
        handler.post(tick);
    }

    public void stop() {
        if (!running)
            return;
        running = false;
        timeElapsed += SystemClock.uptimeMillis() - startedAt;
        handler.removeCallbacks(tick);
    }

    /**
     * Writes the count and the time run. A running task is saved as stopped: restoreState never
     * starts the loop.
     */
    public void saveState(Bundle outState) {
        outState.putInt("repeatingTask_count", repeatCount);
        outState.putLong("repeatingTask_elapsed", running ? timeElapsed + SystemClock.uptimeMillis() - startedAt : timeElapsed);
    }

    public void restoreState(Bundle savedState) {
        // Stopping first removes the pending tick, so the restored time is not joined to a run
        // that began earlier.
        stop();
        repeatCount = savedState.getInt("repeatingTask_count", 0);
        timeElapsed = savedState.getLong("repeatingTask_elapsed", 0);
    }
}
