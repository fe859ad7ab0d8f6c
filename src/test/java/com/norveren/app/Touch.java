/*
 * Builds MotionEvents starting at (10, 10) in the view's own coordinates and dispatches them
 * straight to the view, so its touch handling runs without real input.
 */
package com.norveren.app;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Sends taps and drags to a view, as a finger would. */
final class Touch {
    private Touch() {}

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up carry the same timestamp, so the tap has zero duration.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    static void drag(View view, int dx, int dy) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // One move covers the whole offset; drag(v, 30, -5) goes from (10, 10) to (40, 5) in a
        // single step.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
    }
}
