/*
 * Draws a shadow drawable below each visible RecyclerView child, spanning the list's width inside
 * its padding. The drawable comes either from a resource passed to the first constructor or from
 * one of two built-in shadows picked by h in the second.
 */
package man.appworld;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class ShadowVerticalSpaceItemDecorator extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public  ShadowVerticalSpaceItemDecorator(Context c, int h, int res) {
        divider = ContextCompat.getDrawable(c,res);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The horizontal bounds are the same for every child; only the vertical position changes
        // from row to row.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The shadow starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height.
            final int top = child.getBottom() + params.bottomMargin;

            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public ShadowVerticalSpaceItemDecorator(Context context, int h)
    {
        // h picks the drawable: 0 gives shadow_bottom and 1 gives shadow_bottom_v1.
        if(h == 0)
            divider = ContextCompat.getDrawable(context, R.drawable.shadow_bottom);

        if(h == 1)
            divider = ContextCompat.getDrawable(context, R.drawable.shadow_bottom_v1);
    }
}
