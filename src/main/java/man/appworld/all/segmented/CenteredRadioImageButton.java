/*
 * Draws a radio button with an extra drawable, read from index 1 of the attrGroup43 styled
 * attributes, painted over the normal button and centered in the view. The drawable follows the
 * button's pressed and checked states, and it is shrunk only when it is bigger than the view,
 * keeping its aspect ratio.
 */
package man.appworld.all.segmented;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import man.appworld.R;

public class CenteredRadioImageButton extends RadioButton {
    Drawable image;

    public CenteredRadioImageButton(Context context, AttributeSet attrs) {
        super(context,attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.attrGroup43, 0, 0);
        // Index 1 is a position within the R.styleable.attrGroup43 array. If that attribute is not
        // set, the drawable is null and onDraw draws only the plain button.
        image = a.getDrawable(1);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image != null) {
            image.setState(getDrawableState());
            int imageHeight = image.getIntrinsicHeight();
            int imageWidth = image.getIntrinsicWidth();
            int viewHeight = getHeight();
            int viewWidth = getWidth();
            float ratio = 1.0f;
            // Example: a 200x100 image in a 100x100 view gives ratios 0.5 and 1.0, so 0.5 is used
            // and the image is drawn at 100x50 with a top offset of 25. A smaller image keeps
            // ratio 1 and is never enlarged.
            if (imageWidth > viewWidth || imageHeight > viewHeight) {
                float ratioWidth = (float) viewWidth / imageWidth;
                float ratioHeight = (float) viewHeight / imageHeight;
                ratio = Math.min(ratioWidth, ratioHeight);
            }
            imageWidth = (int) (ratio * imageWidth);
            imageHeight = (int) (ratio * imageHeight);
            int l = (viewWidth - imageWidth) / 2;
            int t = (viewHeight - imageHeight) / 2;
            // The drawable is drawn centered at its scaled size
            image.setBounds(l, t, l + imageWidth, t + imageHeight);
            image.draw(canvas);
        }
    }

}
