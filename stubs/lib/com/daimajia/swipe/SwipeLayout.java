/* Stand-in for the swipe library's SwipeLayout (com.daimajia.swipe, not served): a small working
 * swipe layout. The last child is the surface; a horizontal drag moves it aside and shows the view
 * added for that edge (Left: dragged to the right; Right: dragged to the left). Released past half
 * of that view's width the row stays open and the listeners hear onOpen; a tap on an open surface
 * closes it when click-to-close is set. */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {
    /**
     * Only Left and Right exist in this stub; the real library also has Top and Bottom edges.
     */
    public enum DragEdge {Left, Right}

    public enum ShowMode {LayDown, PullOut}

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final List<SimpleSwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private boolean clickToClose;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startOffset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addDrag(DragEdge edge, View child) {
        if (child != null) {
            dragViews.put(edge, child);
            child.setVisibility(INVISIBLE);
        }
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
    }

    public void setClickToClose(boolean clickToClose) {
        this.clickToClose = clickToClose;
    }

    public void addSwipeListener(SimpleSwipeListener listener) {
        listeners.add(listener);
    }

    public void removeAllSwipeListener() {
        listeners.clear();
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private int edgeWidth(DragEdge edge) {
        View view = dragViews.get(edge);
        return view == null ? 0 : view.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        View leftView = dragViews.get(DragEdge.Left);
        if (leftView != null) {
            leftView.layout(0, 0, leftView.getMeasuredWidth(), height);
        }
        View rightView = dragViews.get(DragEdge.Right);
        if (rightView != null) {
            rightView.layout(width - rightView.getMeasuredWidth(), 0, width, height);
        }
        setOffset(surface() == null ? 0 : surface().getTranslationX());
    }

    private void setOffset(float offset) {
        View surface = surface();
        if (surface == null) {
            return;
        }
        offset = Math.max(-edgeWidth(DragEdge.Right), Math.min(edgeWidth(DragEdge.Left), offset));
        surface.setTranslationX(offset);
        for (Map.Entry<DragEdge, View> entry : dragViews.entrySet()) {
            boolean leftEdge = entry.getKey() == DragEdge.Left;
            View view = entry.getValue();
            boolean shown = leftEdge ? offset > 0 : offset < 0;
            view.setVisibility(shown ? VISIBLE : INVISIBLE);
            float pulled = leftEdge ? offset - view.getWidth() : offset + view.getWidth();
            view.setTranslationX(showMode == ShowMode.PullOut && shown ? pulled : 0);
        }
    }

    /**
     * The stub snaps open or shut at once, with no animation, and sends only onOpen; the real
     * layout animates settling and also tells listeners when a row starts opening, moves, is
     * released and closes.
     */
    private void settle() {
        float offset = surface().getTranslationX();
        DragEdge edge = offset > 0 ? DragEdge.Left : DragEdge.Right;
        int width = edgeWidth(edge);
        if (offset != 0 && Math.abs(offset) > width / 2f) {
            setOffset(edge == DragEdge.Left ? width : -width);
            for (SimpleSwipeListener listener : listeners) {
                listener.onOpen(this);
            }
        } else {
            setOffset(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (surface() == null || dragViews.isEmpty()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = surface().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging && clickToClose && startOffset != 0) {
                    setOffset(0);
                    return true;
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (surface() == null || dragViews.isEmpty()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = surface().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                setOffset(startOffset + ev.getX() - downX);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                settle();
                return true;
        }
        return true;
    }
}
