/*
 * Lists trashed waypoints through a ListAdapter, which takes its rows from submitted lists and the
 * DiffUtil callback given at construction. Each row is a swipe menu with restore and delete
 * buttons, and tapping the row body opens that menu. Both buttons pass the row's current adapter
 * position to the TrashedSwipeListener set by setOnSwipeListener, and that listener does the
 * actual restore or delete. Until a listener is set, button taps do nothing.
 */
package com.solnonia.naviBOAT.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.interfaces.TrashedSwipeListener;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.utils.Global;

public class TrashedListAdapter extends ListAdapter<Waypoint, TrashedListAdapter.WaypointViewHolder> {

    /**
     * Null until setOnSwipeListener is called; both button handlers check it first.
     */
    private TrashedSwipeListener trashedSwipeListener;
    private Boolean isActivateDeleteButtons = false;

    /**
     * The callback decides which rows count as the same item and which need rebinding when a new
     * list is submitted; WaypointDiff below is one such callback.
     */
    public TrashedListAdapter(@NonNull DiffUtil.ItemCallback<Waypoint> diffCallback) {
        super(diffCallback);
    }

    @Override
    public WaypointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return WaypointViewHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(WaypointViewHolder holder, int position) {

        holder.bind(getItem(position));
        holder.waypointView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row opens the swipe menu, the same as a swipe, so the buttons can be
                // reached without swiping.
                holder.swipeMenuLayout.smoothExpand();
            }
        });

        holder.restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (trashedSwipeListener != null) {
                     // The position is read when the click happens, not when the row was bound, so
                     // it follows any moves since the bind.
                     trashedSwipeListener.onRestore(holder.getAdapterPosition());
                    holder.swipeMenuLayout.smoothClose();
                    // After a restore the menu is closed and every row is redrawn.
                    notifyDataSetChanged();
                }
            }
        });


        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (trashedSwipeListener != null) {
                    trashedSwipeListener.onDelete(holder.getAdapterPosition());
                    // Delete only closes the menu; unlike restore it does not force a redraw here.
                    holder.swipeMenuLayout.smoothClose();
                }
            }
        });


    }


    public void showDeleteButtons() {


        // Each call flips the flag and makes every visible row rebind.
        if (isActivateDeleteButtons.equals(true)) {
            isActivateDeleteButtons = false;
        } else {
            isActivateDeleteButtons = true;
        }

        notifyDataSetChanged();
    }


    public void setOnSwipeListener(TrashedSwipeListener listener) {
        this.trashedSwipeListener = listener;
    }


    static class WaypointViewHolder extends RecyclerView.ViewHolder {

        private final View waypointView;
        private final TextView titleView;
        private final Button deletebutton;
        private final TextView distanceTo;
        private final TextView dateAdd;
        private final Button removeButton;
        private final Button restoreButton;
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
            removeButton = itemView.findViewById(R.id.btn_delete);
            restoreButton = itemView.findViewById(R.id.btn_restore);
            this.global = new Global(context);
            this.swipeMenuLayout = itemView.findViewById(R.id.SwipeMenuLayout);

        }

        public void bind(Waypoint waypoint) {
            titleView.setText(waypoint.getName());

            // Creation time is formatted as year-month-day and 24-hour time with seconds, after a
            // fixed label.
            dateAdd.setText("Utworzono: " + DateFormat.format("yyyy-MM-dd HH:mm:ss", waypoint.getAddDate()));

            // The waypoint with id 1 gets its own name colour. Every other row is set to white
            // each time, because a recycled view would otherwise keep the colour of its earlier
            // row.
            if (waypoint.getId() == 1) {
                int color = titleView.getContext().getResources().getColor(R.color.color_waypoint_name);
                titleView.setTextColor(color);

            } else {
                titleView.setTextColor(titleView.getContext().getResources().getColor(R.color.color_white));
            }



        }

        /**
         * Inflated with attachToRoot false, because RecyclerView attaches the row to the parent
         * itself.
         */
        static WaypointViewHolder create(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_trashed, parent, false);
            return new WaypointViewHolder(view);
        }
    }

    public static class WaypointDiff extends DiffUtil.ItemCallback<Waypoint> {

        @Override
        public boolean areItemsTheSame(@NonNull Waypoint oldItem, @NonNull Waypoint newItem) {
            // Items match only when they are the same object, and contents match by name alone, so
            // a change to any other field with the same name does not rebind the row.
            return oldItem == newItem;
        }

        @Override
        public boolean areContentsTheSame(@NonNull Waypoint oldItem, @NonNull Waypoint newItem) {
            return oldItem.getName().equals(newItem.getName());
        }


    }
}
