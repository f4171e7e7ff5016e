/*
 * Each touch on the RecyclerView passes through onInterceptTouchEvent, which finds the row under
 * the finger and feeds the event to a GestureDetector. The callback fires only when that detector
 * reports a completed single tap, and touches are never consumed.
 */
package man.appworld;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a single tap on a RecyclerView row with the row's view and adapter position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    public interface ItemClickCallback {
        void onItemClick(View view, int position);
    }

    private final ItemClickCallback callback;
    private final GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, ItemClickCallback callback) {
        this.callback = callback;
        // onSingleTapUp returning true makes onTouchEvent return true only on the up event of a
        // plain tap, so drags, flings and long presses fire nothing.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && callback != null && gestureDetector.onTouchEvent(e)) {
            // The position is the adapter position of that row, which can be NO_POSITION for a row
            // that is being removed.
            callback.onItemClick(child, view.getChildAdapterPosition(child));
        }
        // Returning false never intercepts, so the list still scrolls and the rows still get their
        // own touches.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
