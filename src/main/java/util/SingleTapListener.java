package util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports a single tap on the view it is set on (the pt search rows use it
 * on the part of the row outside the swipe buttons).
 */
public abstract class SingleTapListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public SingleTapListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onSingleTap();
                return true;
            }
        });
    }

    public abstract void onSingleTap();

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
