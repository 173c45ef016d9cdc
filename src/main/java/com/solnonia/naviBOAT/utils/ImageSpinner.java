/*
 * Adapts the waypoint icon table to a Spinner: the closed view and the drop-down rows both come
 * from one builder that recycles views.
 */
package com.solnonia.naviBOAT.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
 * Spinner adapter that shows each waypoint icon as an image, both closed and in the drop-down.
 */
public class ImageSpinner extends ArrayAdapter<WaypointsIcons.IntValues> {

    public ImageSpinner(Context context, WaypointsIcons.IntValues[] icons) {
        super(context, 0, icons);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return iconView(position, convertView);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return iconView(position, convertView);
    }

    /**
     * convertView is reused when given, otherwise an ImageView is made 48 dp high with a sixth of
     * that as padding, e.g. density 2 gives 96 px and 16 px padding.
     */
    private View iconView(int position, View convertView) {
        ImageView view = (ImageView) convertView;
        if (view == null) {
            int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
            view = new ImageView(getContext());
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size));
            view.setPadding(size / 6, size / 6, size / 6, size / 6);
            view.setAdjustViewBounds(true);
        }
        // Runs for new and recycled views alike, so a reused view always shows the icon at this
        // position.
        view.setImageResource(getItem(position).icon);
        return view;
    }
}
