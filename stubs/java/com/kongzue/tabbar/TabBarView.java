/*
 * Stand-in for the kongzue TabBarView widget, which no registry serves: a row of equal tabs, each
 * an icon over its label, the selected one in the theme's accent colour. A tap selects the tab and
 * calls the OnTabChangeListener; setNormalFocusIndex only selects (the app calls it from that
 * listener and before its fragments exist, and switches the page itself).
 */
package com.kongzue.tabbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kongzue.tabbar.interfaces.OnTabChangeListener;

import java.util.ArrayList;
import java.util.List;

public class TabBarView extends LinearLayout {

    private final List<ImageView> icons = new ArrayList<>();
    private final List<TextView> labels = new ArrayList<>();
    private OnTabChangeListener onTabChangeListener;
    private int focusIndex;

    public TabBarView(Context context) {
        this(context, null);
    }

    public TabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public TabBarView setTab(List<Tab> tabs) {
        removeAllViews();
        icons.clear();
        labels.clear();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < tabs.size(); i++) {
            final int index = i;
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, (int) (4 * density), 0, (int) (4 * density));

            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(tabs.get(i).getIcon());
            item.addView(icon, new LayoutParams((int) (24 * density), (int) (24 * density)));

            TextView label = new TextView(getContext());
            label.setText(tabs.get(i).getName());
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setSingleLine();
            item.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNormalFocusIndex(index);
                    if (onTabChangeListener != null) {
                        onTabChangeListener.onTabChanged(v, index);
                    }
                }
            });
            addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            icons.add(icon);
            labels.add(label);
        }
        setNormalFocusIndex(focusIndex);
        return this;
    }

    public TabBarView setOnTabChangeListener(OnTabChangeListener listener) {
        this.onTabChangeListener = listener;
        return this;
    }

    public void setNormalFocusIndex(int index) {
        focusIndex = index;
        TypedValue accent = new TypedValue();
        int selectedColor = getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                ? accent.data : Color.BLACK;
        for (int i = 0; i < labels.size(); i++) {
            int color = i == index ? selectedColor : Color.GRAY;
            icons.get(i).setImageTintList(ColorStateList.valueOf(color));
            labels.get(i).setTextColor(color);
        }
    }
}
