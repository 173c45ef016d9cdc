package com.solnonia.naviBOAT.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sonar badge shown beside the depth reading while the echosounder reports a depth: a dot
 * sending three arcs of waves downwards. The screens show, hide and click it (to open the depth
 * chart).
 */
public class SonarDepth extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SonarDepth(Context context) {
        this(context, null);
    }

    public SonarDepth(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 6;
        float step = Math.min(width / 2, height * 5 / 6) / 3;
        float stroke = Math.max(2, step / 4);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, stroke * 1.5f, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        for (int i = 1; i <= 3; i++) {
            float r = step * i - stroke / 2;
            paint.setAlpha(255 - 60 * (i - 1));
            rect.set(cx - r, cy - r, cx + r, cy + r);
            canvas.drawArc(rect, 45, 90, false, paint);
        }
        paint.setAlpha(255);
    }
}
