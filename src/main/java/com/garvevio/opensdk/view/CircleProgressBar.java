/*
 * Draws a loading spinner: each onDraw paints the arc from the current start angle, advances that
 * angle, and while the view is visible asks for another frame, so drawing and animation are one
 * loop. The paint is set up once in the constructor and reused every frame.
 */
package com.garvevio.opensdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.garvevio.opensdk.util.ViewUtils;

/**
 * A three-quarter arc that turns while the view is shown.
 */
public class CircleProgressBar extends View {
    private static final float SWEEP = 270F;
    private static final float STEP = 10F;
    /**
     * Anti-aliasing keeps the round caps and the curve smooth.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float startAngle = 0F;

    public CircleProgressBar(Context context) {
        super(context);
        paint.setColor(Color.parseColor("#00C6E6"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke width is 3 dp in pixels, and onDraw derives its inset from it.
        paint.setStrokeWidth(ViewUtils.dpToPx(context, 3F));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the oval is inset by half the stroke width. Without
        // this inset, the outer half of the arc would be clipped at the view's edges and padding.
        float inset = paint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(oval, startAngle, SWEEP, false, paint);
        // Each frame moves the arc 10 degrees, and the modulo keeps the angle in [0, 360): 350 +
        // 10 gives 0. At 60 frames a second, one full turn takes 0.6 s.
        startAngle = (startAngle + STEP) % 360F;
        // Only a shown view schedules its next frame. Once it is hidden the loop stops until
        // something invalidates the view again.
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
