/*
 * Supplies the whole info window for map markers from one reused view that is refilled for each
 * marker from its Waypoint tag, title and snippet. Because getInfoWindow never returns null,
 * Google Maps does not fall back to getInfoContents.
 */
package com.solnonia.naviBOAT.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.model.Waypoint;

public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

  private final View mContents;

  public CustomInfoWindowAdapter(Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated once with no parent. The same view is returned for every marker, so render must
    // overwrite each field it shows.
    mContents = inflater.inflate(R.layout.custom_info_contents, null);
  }

  @Override
  public View getInfoWindow(Marker marker) {
    render(marker, mContents);
    return mContents;
  }

  @Override
  public View getInfoContents(Marker marker) {
    return null;
  }

  private void render(Marker marker, View view) {

    // A null tag gives a null waypoint, which falls through to the no-badge case below.
    Waypoint wp = (Waypoint) marker.getTag();

    // group 1 and markers without a waypoint or group get no badge
    int badge = 0;
    if (wp != null && wp.getGroupId() != null && wp.getGroupId().intValue() != 1) {
      // A resource id of 0 leaves the badge image empty, so a reused view does not keep the
      // previous marker's badge.
      badge = R.drawable.ic_marker_info;
    }

    ((ImageView) view.findViewById(R.id.badge)).setImageResource(badge);

    String title = marker.getTitle();
    TextView titleUi = view.findViewById(R.id.title);
    // A null title or snippet becomes empty text so the shared view does not show the previous
    // marker's text.
    if (title != null) {
      titleUi.setText(title);
    } else {
      titleUi.setText("");
    }

    String snippet = marker.getSnippet();

    TextView snippetUi = view.findViewById(R.id.snippet);
    if (snippet != null) {
      snippetUi.setText(snippet);
    } else {
      snippetUi.setText("");
    }
  }
}
