/*
 * FrameLayout that lets a registered listener see each key event before normal dispatch; when the
 * listener returns true, the event is consumed and no child receives it.
 */
package com.norveren.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class MoveFrameLayout extends FrameLayout {

    public interface OnKeyInterceptListener {
        boolean onKeyIntercept(KeyEvent event);
    }

    private OnKeyInterceptListener keyInterceptListener;

    public MoveFrameLayout(Context context) {
        super(context);
    }

    public MoveFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoveFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeyInterceptListener(OnKeyInterceptListener listener) {
        this.keyInterceptListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With no listener set, or when the listener returns false, the event follows the ordinary
        // FrameLayout dispatch path.
        if (keyInterceptListener != null && keyInterceptListener.onKeyIntercept(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
