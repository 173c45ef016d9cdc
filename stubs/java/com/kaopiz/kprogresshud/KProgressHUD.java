/*
 * Stand-in for the kaopiz KProgressHUD widget, which no registry serves: a dialog with a rounded
 * dark box holding a spinner (SPIN_INDETERMINATE) or a ring filled to the progress
 * (ANNULAR_DETERMINATE), and a label under it. The setters chain and also work while it shows.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A Dialog shows one rounded LinearLayout holding a ProgressView and a label, both built in the
 * constructor. The setters write straight into those views, and each one that changes the drawing
 * calls invalidate. The spinner redraws every frame, turning by speed full turns each second. The
 * ring draws progress/max of a circle from the top, and it draws nothing when max is zero or less.
 */
public class KProgressHUD {

    /**
     * Only two styles exist in this stub, unlike the kaopiz library, which also offers
     * PIE_DETERMINATE and BAR_DETERMINATE.
     */
    public enum Style {
        SPIN_INDETERMINATE, ANNULAR_DETERMINATE
    }

    private final float density;
    private final Dialog dialog;
    private final LinearLayout box;
    private final GradientDrawable boxBackground;
    private final ProgressView progressView;
    private final TextView label;

    public KProgressHUD(Context context) {
        density = context.getResources().getDisplayMetrics().density;

        progressView = new ProgressView(context, density);
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, (int) (8 * density), 0, 0);
        label.setVisibility(View.GONE);

        boxBackground = new GradientDrawable();
        boxBackground.setColor(Color.parseColor("#b0000000"));
        boxBackground.setCornerRadius(10 * density);

        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackground(boxBackground);
        int padding = (int) (20 * density);
        box.setPadding(padding, padding, padding, padding);
        box.addView(progressView, new LinearLayout.LayoutParams((int) (40 * density), (int) (40 * density)));
        box.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        progressView.indeterminate = style == Style.SPIN_INDETERMINATE;
        progressView.invalidate();
        return this;
    }

    public KProgressHUD setLabel(String text) {
        label.setText(text);
        label.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    /**
     * Turns of the spinner per second.
     */
    public KProgressHUD setAnimationSpeed(int speed) {
        progressView.speed = speed;
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        dialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public KProgressHUD setMaxProgress(int maxProgress) {
        progressView.max = maxProgress;
        progressView.invalidate();
        return this;
    }

    public void setProgress(int progress) {
        progressView.progress = progress;
        progressView.invalidate();
    }

    /**
     * The least size of the box, in dp.
     */
    public KProgressHUD setSize(int width, int height) {
        box.setMinimumWidth((int) (width * density));
        box.setMinimumHeight((int) (height * density));
        return this;
    }

    public KProgressHUD setBackgroundColor(int color) {
        boxBackground.setColor(color);
        return this;
    }

    public KProgressHUD show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static class ProgressView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        boolean indeterminate = true;
        int speed = 1;
        int max = 100;
        int progress;

        ProgressView(Context context, float density) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3 * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float inset = paint.getStrokeWidth();
            oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
            if (indeterminate) {
                float start = (SystemClock.uptimeMillis() * 360L * speed / 1000L) % 360;
                paint.setColor(Color.WHITE);
                canvas.drawArc(oval, start, 270, false, paint);
                postInvalidateOnAnimation();
            } else {
                paint.setColor(Color.GRAY);
                canvas.drawArc(oval, 0, 360, false, paint);
                paint.setColor(Color.WHITE);
                canvas.drawArc(oval, -90, max > 0 ? 360f * progress / max : 0, false, paint);
            }
        }
    }
}
