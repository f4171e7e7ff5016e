package man.appworld;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of the given height below each row.
 */
public class VerticalSpaceItemDecorator extends RecyclerView.ItemDecoration {
    private final int height;

    public VerticalSpaceItemDecorator(int height) {
        this.height = height;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = height;
    }
}
