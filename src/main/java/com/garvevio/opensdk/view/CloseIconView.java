/*
 * Draws a close mark as two diagonal strokes that cross the view's padded area, inset a further
 * 3dp on every side. The crossing path is rebuilt only when the size changes and is simply stroked
 * in onDraw, so drawing never recomputes geometry. setColor swaps the shared paint's color and
 * requests a redraw.
 */
package com.garvevio.opensdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.garvevio.opensdk.util.ViewUtils;

public class CloseIconView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixel inset applied inside the padding on all sides; it is zero until initPaint converts
     * 3dp.
     */
    private int inset = 0;
    private final Path path = new Path();

    public CloseIconView(Context context) {
        super(context);
        initPaint();
    }

    public CloseIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CloseIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint.setColor(Color.parseColor("#9900c6e6"));
        int width = ViewUtils.dpToPx(getContext(), 1.5F);
        inset = ViewUtils.dpToPx(getContext(), 3F);
        paint.setStrokeWidth(width);
        // Round caps extend each line end by half the 1.5dp stroke width, so the inset keeps the
        // rounded tips inside the padded box.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Reset first, otherwise each resize would append another pair of lines to the previous
        // ones. For example, a 32x32 px view with 8px padding and a 6px inset draws from (14,14)
        // to (18,18) and from (18,14) to (14,18).
        path.reset();
        path.moveTo(getPaddingStart() + inset, getPaddingTop() + inset);
        path.lineTo(getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        //左上角---->右下>角
        path.moveTo(getWidth() - getPaddingEnd() - inset, getPaddingTop() + inset);
        path.lineTo(getPaddingStart() + inset, getHeight() - getPaddingBottom() - inset);
        //右上角---->左下角

    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }
}
