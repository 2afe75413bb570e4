/*
 * Draws a horizontal bar whose filled part is split into equal-width stripes, one per colour of
 * the array resource. setProgress stores a value out of MAX and requests a redraw, and onDraw
 * fills stripes from the left up to that point.
 */
package com.obtarel.lcx.android.nativeplugin.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obtarel.lcx.android.nativeplugin.core.R;

/**
 * A bar filled from the left to the progress, out of 100, in equal stripes of the colours of
 * lcx_multi_color_progress_bar_colors.
 */
public class MultiColorProgressBar extends View {
    public static final int MAX = 100;

    private final int[] colors;
    private final Paint paint = new Paint();
    private int progress;

    public MultiColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.getResources().obtainTypedArray(R.array.lcx_multi_color_progress_bar_colors);
        colors = new int[array.length()];
        for (int i = 0; i < colors.length; i++) {
            // An entry that is not a colour reads as 0, which is transparent.
            colors[i] = array.getColor(i, 0);
        }
        array.recycle();
    }

    public void setProgress(int progress) {
        // The value is not clamped. Anything above 100 still fills no more than the full width,
        // because the stripes end at the last colour.
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a width of 300 with progress 50 gives filled = 150. With three colours each
        // stripe is 100 wide, so stripe 0 covers 0 to 100 and stripe 1 covers 100 to 150. Stripe 2
        // starts at 200, past the fill, so the loop stops before it.
        float filled = getWidth() * progress / (float) MAX;
        float stripe = getWidth() / (float) colors.length;
        for (int i = 0; i < colors.length && i * stripe < filled; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(i * stripe, 0, Math.min((i + 1) * stripe, filled), getHeight(), paint);
        }
    }
}
