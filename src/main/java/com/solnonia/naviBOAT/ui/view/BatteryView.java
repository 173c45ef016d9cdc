/*
 * onDraw computes everything from the padded view size and the power field; setPower only stores a
 * clamped value and asks for a redraw. The body outline is stroked, the cap is a filled bar on the
 * right, and the charge bar sits inset inside the outline with a width proportional to the
 * percentage.
 */
package com.solnonia.naviBOAT.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A drawn battery: outline, cap on the right and a fill for the charge in percent. The fill is
 * green from 50 %, orange from 20 % and red below; -1 (unknown) draws the empty grey outline.
 */
public class BatteryView extends View {

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * -1 until setPower is called, so a new view draws the grey unknown state.
     */
    private int power = -1;

    public BatteryView(Context context) {
        this(context, null);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlinePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Charge in percent, clamped to 0..100; -1 means unknown.
     */
    public void setPower(int power) {
        // For example -7 gives -1, 150 gives 100, and 0 stays 0, which draws the outline with no
        // bar.
        this.power = power < 0 ? -1 : Math.min(power, 100);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // At least 2 px: a height of 40 gives 4, a height of 12 gives 2.
        float stroke = Math.max(2, height / 10);
        float capWidth = width / 12;
        float left = getPaddingLeft() + stroke / 2;
        float top = getPaddingTop() + stroke / 2;
        // The body stops a cap's width short of the right edge; half-stroke insets keep the stroke
        // inside the padded area.
        float right = getPaddingLeft() + width - capWidth - stroke / 2;
        float bottom = getPaddingTop() + height - stroke / 2;

        int color = power < 0 ? Color.GRAY : power >= 50 ? Color.rgb(0x4C, 0xAF, 0x50)
                : power >= 20 ? Color.rgb(0xFF, 0x98, 0x00) : Color.rgb(0xF4, 0x43, 0x36);
        outlinePaint.setStrokeWidth(stroke);
        // The outline and cap are white for a known charge; the charge colour is used only for the
        // inner bar.
        outlinePaint.setColor(power < 0 ? Color.GRAY : Color.WHITE);
        fillPaint.setColor(outlinePaint.getColor());

        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, stroke, stroke, outlinePaint);
        // The cap is half the body's height, centred vertically.
        rect.set(right + stroke / 2, top + height / 4, right + stroke / 2 + capWidth, bottom - height / 4);
        canvas.drawRect(rect, fillPaint);

        if (power > 0) {
            float inset = stroke * 1.5f;
            // Example: left 2, right 90, stroke 4 give an inset of 6 and an inner width of 76;
            // power 25 gives fillRight = 2 + 6 + 19 = 27.
            float fillRight = left + inset + (right - left - 2 * inset) * power / 100f;
            fillPaint.setColor(color);
            rect.set(left + inset, top + inset, fillRight, bottom - inset);
            canvas.drawRect(rect, fillPaint);
        }
    }
}
