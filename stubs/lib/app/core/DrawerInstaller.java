/* Stand-in for the swipe-to-close library's installer (slidable activity, not served): wraps the
 * activity's content so that dragging it from the left edge to the right slides it away over a
 * fading scrim; released past the distance threshold or faster than the velocity threshold, the
 * activity finishes. */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DrawerInstaller {
    public static void attach(Activity activity, DrawerConfig config) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        SlideFrame frame = new SlideFrame(activity, config);
        frame.addView(content);
        decor.addView(frame);
    }

    private static class SlideFrame extends FrameLayout {
        private final Activity activity;
        private final DrawerConfig config;
        private final int touchSlop;
        private VelocityTracker velocityTracker;
        private boolean candidate;
        private boolean dragging;
        private float downX;
        private float downY;

        SlideFrame(Context context, DrawerConfig config) {
            super(context);
            this.activity = (Activity) context;
            this.config = config;
            touchSlop = (int) (ViewConfiguration.get(context).getScaledTouchSlop() / Math.max(config.sensitivity, 0.1f));
            setWillNotDraw(false);
        }

        private View content() {
            return getChildAt(0);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    candidate = !config.edge || downX <= getWidth() * config.edgeSize;
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getX() - downX;
                    if (candidate && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                        dragging = true;
                    }
                    break;
            }
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(ev);
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    content().setTranslationX(Math.max(0, ev.getX() - downX));
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    velocityTracker.computeCurrentVelocity(1000);
                    float offset = content().getTranslationX();
                    if (offset > getWidth() * config.distanceThreshold
                            || velocityTracker.getXVelocity() > config.velocityThreshold) {
                        activity.finish();
                        activity.overridePendingTransition(0, 0);
                    } else {
                        content().setTranslationX(0);
                        invalidate();
                    }
                    velocityTracker.recycle();
                    velocityTracker = null;
                    dragging = false;
                    break;
            }
            return true;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            float offset = content().getTranslationX();
            if (offset > 0 && getWidth() > 0) {
                float fraction = offset / getWidth();
                float alpha = config.scrimStartAlpha + (config.scrimEndAlpha - config.scrimStartAlpha) * fraction;
                int color = (config.scrimColor & 0x00ffffff) | ((int) (alpha * 255) << 24);
                canvas.save();
                canvas.clipRect(0, 0, offset, getHeight());
                canvas.drawColor(color);
                canvas.restore();
            }
            super.dispatchDraw(canvas);
        }
    }
}
