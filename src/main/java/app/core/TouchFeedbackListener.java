package app.core;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a button while it is pressed. The touch is not consumed, so the click still happens.
 */
public class TouchFeedbackListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha(1f);
                break;
        }
        return false;
    }
}
