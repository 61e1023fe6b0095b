// Stand-in for com.rey.material.widget.ProgressView (rey5137 material 1.2.5, whose artifact wants support 27.1.1
// and ships no R class here): a View that draws a turning arc from start() until stop().
package com.rey.material.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private boolean running;
    private long startTime;

    public ProgressView(Context context) {
        this(context, null);
    }

    /**
     * The attributes reach only View, so the library's own progress attributes (circular or linear
     * style, autostart) are ignored and a fixed blue circular arc is always drawn.
     */
    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF2196F3);
    }

    public void start() {
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    public void stop() {
        running = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!running) {
            return;
        }
        float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 10f);
        paint.setStrokeWidth(stroke);
        arcBounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // One turn a second, a three-quarter arc.
        float angle = (SystemClock.uptimeMillis() - startTime) % 1000L * 0.36f;
        canvas.drawArc(arcBounds, angle, 270f, false, paint);
        postInvalidateOnAnimation();
    }
}
