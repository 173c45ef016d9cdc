/*
 * Builds its three children in code, so no layout resource is needed. Both buttons go through
 * step, which clamps the new value, shows it through setCurrentValue and only then notifies the
 * listener. setMinValue and setMaxValue do not re-clamp the value already shown; the bounds apply
 * from the next button press.
 */
package com.solnonia.naviBOAT.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A "− value +" picker. The buttons step the value by one within [min, max] (unbounded until
 * set) and tell the listener. setCurrentValue only shows a value, e.g. one read from the device,
 * and does not call the listener.
 */
public class NumberPicker extends LinearLayout {

    /**
     * Called only from a button press, after the new value is already shown.
     */
    public interface Listener {
        void onNumberChange(int value);
    }

    private final TextView valueView;
    /**
     * The defaults span the whole int range, so there is no bound until one is set.
     */
    private int minValue = Integer.MIN_VALUE;
    private int maxValue = Integer.MAX_VALUE;
    private int currentValue = 0;
    private Listener listener;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Button minus = new Button(context);
        minus.setText("\u2212");
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER);
        // Keeps the value column at least three ems wide.
        valueView.setMinEms(3);
        Button plus = new Button(context);
        plus.setText("+");

        addView(minus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(valueView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(plus, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(-1);
            }
        });
        plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(1);
            }
        });
        // Shows the initial 0 until setCurrentValue is called.
        valueView.setText(String.valueOf(currentValue));
    }

    private void step(int delta) {
        // Long arithmetic avoids overflow: at Integer.MAX_VALUE with no max set, plus gives
        // 2147483648, clamped back to the current value, so nothing happens. A value of 15 outside
        // a max of 10 becomes 10 on either button.
        long next = Math.max(minValue, Math.min(maxValue, (long) currentValue + delta));
        // No change means no listener call, e.g. minus pressed at the minimum.
        if (next == currentValue) {
            return;
        }
        setCurrentValue((int) next);
        if (listener != null) {
            listener.onNumberChange(currentValue);
        }
    }

    /**
     * Not checked against maxValue or the current value.
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Skips both the bounds and the listener.
     */
    public void setCurrentValue(int value) {
        currentValue = value;
        valueView.setText(String.valueOf(value));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
