/*
 * Lists waypoints through a ListAdapter and works in two modes set by addToGroupMode. Normally a
 * tapped row opens AddPointActivity for that waypoint's id; in group mode the tap moves the
 * waypoint into group groupAddId through the database and confirms with a toast. The two delete
 * buttons in each row pass the row's current position to the SwipeListener. showDeleteButtons
 * toggles a flag that every bind reads to show or hide the remove button with a slide animation.
 * Each bind fills in the name, creation time, badge colour from the WaypointsIcons list and the
 * distance from Global.actCoordinates.
 */
package com.solnonia.naviBOAT.adapter;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.interfaces.SwipeListener;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.ui.activity.AddPointActivity;
import com.solnonia.naviBOAT.ui.activity.PointsActivity;
import com.solnonia.naviBOAT.utils.Constants;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.WaypointsIcons;

import java.util.List;

public class WaypointListAdapter extends ListAdapter<Waypoint, WaypointListAdapter.WaypointViewHolder> {

    private SwipeListener swipeListener;
    private Boolean isActivateDeleteButtons = false;
    /**
     * Public and set directly by the caller; the group the waypoint moves into, read when a row is
     * tapped in group mode.
     */
    public Integer groupAddId;
    /**
     * Read on each tap, so switching mode takes effect without rebinding the rows.
     */
    private Boolean addToGroupMode = false;
    private Context context;
    private Long waypointId;

    public WaypointListAdapter(@NonNull DiffUtil.ItemCallback<Waypoint> diffCallback) {
        super(diffCallback);
    }

    @Override
    public WaypointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return WaypointViewHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(WaypointViewHolder holder, int position) {

        // Captured as final so the click handler acts on the waypoint this row was bound with.
        final Waypoint waypoint = getItem(position);
        holder.bind(waypoint);
        holder.waypointView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!addToGroupMode) {

                    Intent intent = new Intent(v.getContext(), AddPointActivity.class);
                    intent.putExtra("WAYPOINT_ID", waypoint.getId());

                    // Inside PointsActivity the editor is started for a result with
                    // ADD_POINT_REQUEST_CODE, so that activity can react when it closes; any other
                    // context just starts it.
                    if (v.getContext() instanceof PointsActivity) {
                        ((PointsActivity) v.getContext()).startActivityForResult(intent, Constants.ADD_POINT_REQUEST_CODE);
                    } else {

                        v.getContext().startActivity(intent);
                    }

                } else {
                    Log.e("mode", "add to grup waypoint:  " + waypoint.getId());
                   // Moves the tapped waypoint into group groupAddId; the row is not refreshed
                   // here.
                   AppDatabase.getInstance(context).waypointDao().changeWaypointGroup(waypoint.getId(), groupAddId);
                    Toast toast = Toast.makeText(v.getContext(), Html.fromHtml("<font color='#31b775' ><b> Przypisano do grupy </b></font>"), Toast.LENGTH_LONG);
                    // The confirmation is centred vertically on screen.
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();

                }


            }
        });


        // The remove button and the swipe-menu delete button below both lead to the same onDelete
        // call with the position at click time.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (swipeListener != null) {
                    swipeListener.onDelete(holder.getAdapterPosition());
                }
            }
        });

        holder.deletebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeListener != null) {
                    swipeListener.onDelete(holder.getAdapterPosition());
                }
            }
        });


        Animation anim;
        // Visibility is set again on every bind, so after showDeleteButtons rebinds the rows each
        // visible one plays the enter or exit slide. Rows scrolled in later play it again.
        if (isActivateDeleteButtons.equals(true)) {

            anim = android.view.animation.AnimationUtils.loadAnimation(holder.removeButton.getContext(), R.anim.enter_from_right);

            holder.removeButton.setVisibility(View.VISIBLE);
            holder.removeButton.startAnimation(anim);
        } else {
            anim = android.view.animation.AnimationUtils.loadAnimation(holder.removeButton.getContext(), R.anim.exit_to_right);
            holder.removeButton.setVisibility(View.GONE);
            holder.removeButton.startAnimation(anim);
        }

    }


    /**
     * Flips the flag and rebinds all rows, which shows or hides every remove button at once.
     */
    public void showDeleteButtons() {


        if (isActivateDeleteButtons.equals(true)) {
            isActivateDeleteButtons = false;
        } else {
            isActivateDeleteButtons = true;
        }

        notifyDataSetChanged();
    }

    /**
     * Choose the tap action: true assigns the row to groupAddId, false opens the editor.
     */
    public void addToGroupMode(Boolean mode) {
        this.addToGroupMode = mode;
    }


    public void setOnSwipeListener(SwipeListener listener) {
        this.swipeListener = listener;
    }


    static class WaypointViewHolder extends RecyclerView.ViewHolder {

        private final View waypointView;
        private final TextView titleView;
        private final Button deletebutton;
        private final Button removeButton;
        private final TextView distanceTo;
        private final TextView dateAdd;
        private final Button markerBadgeButton;
        private final SwipeMenuLayout swipeMenuLayout;

        private Global global;
        private Context context;

        private WaypointViewHolder(View itemView) {
            super(itemView);
            waypointView = itemView.findViewById(R.id.layout_item);
            titleView = itemView.findViewById(R.id.txt_waypoint);
            deletebutton = itemView.findViewById(R.id.btn_delete);
            distanceTo = itemView.findViewById(R.id.txt_waypoint_distance);
            dateAdd = itemView.findViewById(R.id.txt_date_add);
            removeButton = itemView.findViewById(R.id.btn_remove);
            this.markerBadgeButton = itemView.findViewById(R.id.btn_marker_badge);

            this.global = new Global(context);
            this.swipeMenuLayout = itemView.findViewById(R.id.SwipeMenuLayout);

        }

        public void bind(Waypoint waypoint) {
            titleView.setText(waypoint.getName());

            // The formatted time, 24-hour with seconds, is turned into a String by the
            // empty-string concatenation.
            dateAdd.setText("" + DateFormat.format("yyyy-MM-dd HH:mm:ss", waypoint.getAddDate()));

            // The name colour is set on every bind: id 1 gets its own colour and all others get
            // white, so recycled rows never keep an old colour.
            if (waypoint.getId() == 1) {
                int color = titleView.getContext().getResources().getColor(R.color.color_waypoint_name);
                titleView.setTextColor(color);

            } else {

                int color = titleView.getContext().getResources().getColor(R.color.color_white);
                titleView.setTextColor(color);
            }


            /*Set badge icons*/

            WaypointsIcons waypointsIcons = new WaypointsIcons();
            List<WaypointsIcons.IntValues> wpIconsArrayList = java.util.Arrays.asList(waypointsIcons.getWaypointsIcon());
            // The badge colour comes from the icon whose id matches. With no match, or no icon (a
            // quick point), the background is left as it was.
            for (WaypointsIcons.IntValues value : wpIconsArrayList) {
                // The null check comes first because the comparison unboxes getIconId, which would
                // throw on null.
                if (waypoint.getIconId() != null && value.id == waypoint.getIconId()) {

                    markerBadgeButton.setBackgroundColor(markerBadgeButton.getResources().getColor(value.bgColor));
                }
            }
            // Applied after the loop, so id 1 is always green whatever its icon says.
            if (waypoint.getId() == 1) {
                markerBadgeButton.setBackgroundColor(markerBadgeButton.getResources().getColor(R.color.wp_green));
            }


            // distanceBetween writes the distance in metres into results[0]; 1234.6 m is rounded
            // and shown as 1235.
            float[] results = new float[1];

            // With no current position yet, the distance text is left as it was.
            if (Global.actCoordinates != null) {

                Location.distanceBetween(
                        Global.actCoordinates.latitude, Global.actCoordinates.longitude, waypoint.getLatitude(), waypoint.getLongitude(), results);

                distanceTo.setText("Odległość do: " + Math.round(results[0]) + " m.");
            }

        }

        /**
         * Inflated without attaching, because RecyclerView adds the row to the parent itself.
         */
        static WaypointViewHolder create(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_waypoint, parent, false);
            return new WaypointViewHolder(view);
        }
    }

    public static class WaypointDiff extends DiffUtil.ItemCallback<Waypoint> {

        @Override
        public boolean areItemsTheSame(@NonNull Waypoint oldItem, @NonNull Waypoint newItem) {
            // Same item only when it is the same object; contents are compared by name alone, so
            // other field changes with an unchanged name do not rebind the row.
            return oldItem == newItem;
        }

        @Override
        public boolean areContentsTheSame(@NonNull Waypoint oldItem, @NonNull Waypoint newItem) {
            return oldItem.getName().equals(newItem.getName());
        }


    }
}
