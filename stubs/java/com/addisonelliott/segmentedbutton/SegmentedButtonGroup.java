/*
 * Stand-in for the addisonelliott SegmentedButtonGroup widget, which no registry serves: its child
 * buttons (declared in the layout) in a row of equal widths inside an accent-coloured outline, the
 * selected one filled. A tap on an enabled button, while the group is clickable, or setPosition
 * moves the selection; a move to another position calls the OnPositionChangedListener.
 */
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SegmentedButtonGroup extends LinearLayout {

    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }

    private final int accentColor;
    private OnPositionChangedListener onPositionChangedListener;
    private int position;

    public SegmentedButtonGroup(Context context) {
        this(context, null);
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClickable(true);
        TypedValue accent = new TypedValue();
        accentColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                ? accent.data : Color.DKGRAY;
        GradientDrawable outline = new GradientDrawable();
        outline.setStroke((int) getResources().getDisplayMetrics().density, accentColor);
        outline.setCornerRadius(4 * getResources().getDisplayMetrics().density);
        setBackground(outline);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickable() && v.isEnabled()) {
                    setPosition(indexOfChild(v), true);
                }
            }
        });
        showSelection();
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        this.onPositionChangedListener = listener;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Selects the button at the position; there is no animation to run or skip.
     */
    public void setPosition(int position, boolean animate) {
        if (position == this.position) {
            return;
        }
        this.position = position;
        showSelection();
        if (onPositionChangedListener != null) {
            onPositionChangedListener.onPositionChanged(position);
        }
    }

    private void showSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean selected = i == position;
            child.setBackgroundColor(selected ? accentColor : Color.TRANSPARENT);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(selected ? Color.WHITE : accentColor);
            }
        }
    }
}
