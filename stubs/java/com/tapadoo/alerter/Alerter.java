/*
 * Stand-in for the tapadoo Alerter widget, which no registry serves: a banner with a bold title and
 * a text on a coloured background, laid over the top of the activity for three seconds or the
 * duration set (a tap hides it at once). A new banner replaces the one showing.
 */
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class Alerter {

    private static final String TAG = "com.tapadoo.alerter";

    private final Activity activity;
    private final LinearLayout banner;
    private final TextView title;
    private final TextView text;
    private long durationMs = 3000;

    private Alerter(Activity activity) {
        this.activity = activity;
        float density = activity.getResources().getDisplayMetrics().density;

        title = new TextView(activity);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setVisibility(View.GONE);

        text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setVisibility(View.GONE);

        banner = new LinearLayout(activity);
        banner.setTag(TAG);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setBackgroundColor(Color.parseColor("#3f51b5"));
        int padding = (int) (16 * density);
        banner.setPadding(padding, padding, padding, padding);
        banner.addView(title);
        banner.addView(text);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setTitle(String title) {
        this.title.setText(title);
        this.title.setVisibility(View.VISIBLE);
        return this;
    }

    public Alerter setText(String text) {
        this.text.setText(text);
        this.text.setVisibility(View.VISIBLE);
        return this;
    }

    public Alerter setBackgroundColorRes(int colorResId) {
        banner.setBackgroundColor(ContextCompat.getColor(activity, colorResId));
        return this;
    }

    public Alerter setDuration(long durationMs) {
        this.durationMs = durationMs;
        return this;
    }

    /**
     * Gravity of the title and text inside the banner.
     */
    public Alerter setContentGravity(int gravity) {
        banner.setGravity(gravity);
        return this;
    }

    /**
     * Shows the banner on the activity's main thread.
     */
    public void show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                View previous = decor.findViewWithTag(TAG);
                if (previous != null) {
                    decor.removeView(previous);
                }
                WindowInsets insets = decor.getRootWindowInsets();
                if (insets != null) {
                    banner.setPadding(banner.getPaddingLeft(), banner.getPaddingTop() + insets.getSystemWindowInsetTop(),
                            banner.getPaddingRight(), banner.getPaddingBottom());
                }
                decor.addView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
                banner.setAlpha(0f);
                banner.animate().alpha(1f).setDuration(250);
                banner.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, durationMs);
            }
        });
    }

    private void hide() {
        ViewGroup parent = (ViewGroup) banner.getParent();
        if (parent != null) {
            parent.removeView(banner);
        }
    }
}
