package com.norveren.app;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Sends a short tap (down and up at one point) to a view. */
final class Touch {
    private Touch() {}

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
