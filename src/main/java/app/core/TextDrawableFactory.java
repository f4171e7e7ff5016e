/*
 * Builds a rounded-rectangle drawable filled with one colour and carrying centred text. The
 * Builder collects the text colour, size and font size, and buildRoundRect hands these, with the
 * text, fill colour and corner radius, to the private constructor. draw fills the shape first,
 * then sizes and places the text from the drawable's current bounds.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

/**
 * A rounded rectangle of one colour with a text drawn in its middle (the reader's page-number
 * thumb), made through builder().beginConfig()...endConfig().buildRoundRect(text, color, radius).
 */
public class TextDrawableFactory extends ShapeDrawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int width;
    private final int height;
    private final int fontSize;

    private TextDrawableFactory(Builder builder, String text, int color, int radius) {
        // All four corners get the same radius, given as an x and a y value each, which makes
        // eight entries. There is no inner cut-out.
        super(new RoundRectShape(radii(radius), null, null));
        this.text = text;
        this.width = builder.width;
        this.height = builder.height;
        this.fontSize = builder.fontSize;
        // getPaint is the shape's fill paint. The text uses the separate textPaint.
        getPaint().setColor(color);
        textPaint.setColor(builder.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private static float[] radii(int radius) {
        float[] radii = new float[8];
        Arrays.fill(radii, radius);
        return radii;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        // The default fontSize of -1 means half the smaller side: bounds of 40x30 give a size of
        // 15.
        textPaint.setTextSize(fontSize > 0 ? fontSize : Math.min(r.width(), r.height()) / 2f);
        // ascent is negative, so subtracting half of descent plus ascent centres the glyphs
        // vertically. For example, ascent -12 and descent 3 give y = centerY + 4.5.
        float y = r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.centerX(), y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // The default of -1 tells the framework there is no intrinsic size, so the view's bounds
        // decide the size.
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    public static class Builder {
        private int textColor = Color.WHITE;
        private int width = -1;
        private int height = -1;
        private int fontSize = -1;

        /**
         * beginConfig and endConfig return the builder unchanged; they only keep the chained call
         * style.
         */
        public Builder beginConfig() {
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder fontSize(int size) {
            fontSize = size;
            return this;
        }

        public TextDrawableFactory buildRoundRect(String text, int color, int radius) {
            return new TextDrawableFactory(this, text, color, radius);
        }
    }
}
