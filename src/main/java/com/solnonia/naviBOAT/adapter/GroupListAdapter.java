/*
 * Lists groups through ListAdapter and turns a tap into one of two actions. While a non-null,
 * non-zero waypoint id is set through addWaypointToGroup, a tap opens AddPointActivity to put that
 * waypoint in the tapped group. Otherwise a tap opens PointsActivity for the group.
 * showDeleteButtons and hideDeleteButtons change one shared flag and rebind every row, and a
 * delete tap is passed to the SwipeListener with the row's current position.
 */
package com.solnonia.naviBOAT.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.interfaces.SwipeListener;
import com.solnonia.naviBOAT.model.Group;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.ui.activity.AddPointActivity;
import com.solnonia.naviBOAT.ui.activity.GroupsActivity;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.ui.activity.PointsActivity;
import com.solnonia.naviBOAT.utils.Constants;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModel;

public class GroupListAdapter extends ListAdapter<Group, GroupListAdapter.GroupViewHolder> {

    private WaypointViewModel waypointViewModel;
    private Waypoint currentPoint;
    private Long waypointId;
    private SwipeListener swipeListener;
    /**
     * Read on every bind, so any change needs a full rebind to show or hide the buttons.
     */
    private Boolean isActivateDeleteButtons = false;


    public GroupListAdapter(@NonNull DiffUtil.ItemCallback<Group> diffCallback) {
        super(diffCallback);
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return GroupViewHolder.create(parent);
    }

    @Override
    public int getItemViewType(int position) {
        // The last row gets type 1 and every other row type 2. For example, with 5 items, position
        // 4 gives 1 and positions 0 to 3 give 2. onCreateViewHolder ignores the type, so both
        // types use the same layout.
        if (position == getItemCount() - 1)
            return 1;
        else
            return 2;
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {

        Group current = getItem(position);
        holder.bind(current.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null id or an id of 0 means browsing mode. The long id is narrowed with
                // intValue for the extra. FLAG_ACTIVITY_CLEAR_TOP brings an existing
                // AddPointActivity forward and finishes the activities above it.
                if (waypointId != null && waypointId != 0) {
                    Intent intent = new Intent(v.getContext(), AddPointActivity.class);
                    intent.putExtra("WAYPOINT_ID", waypointId.intValue());
                    intent.putExtra("SET_GROUP", true);
                    intent.putExtra("SET_GROUP_ID", current.getId());
                    intent.putExtra("SET_GROUP_NAME", current.getName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    v.getContext().startActivity(intent);
                } else {
                    Intent intent = new Intent(v.getContext(), PointsActivity.class);
                    intent.putExtra("GROUP_ID", current.getId());
                    intent.putExtra("GROUP_NAME", current.getName());
                    // Starting for a result from GroupsActivity or MainActivity lets that activity
                    // receive the outcome under ADD_POINT_REQUEST_CODE. Any other context starts
                    // PointsActivity with no result.
                    if (v.getContext() instanceof GroupsActivity) {
                        ((GroupsActivity) v.getContext()).startActivityForResult(intent, Constants.ADD_POINT_REQUEST_CODE);
                    } else if (v.getContext() instanceof MainActivity) {
                        ((MainActivity) v.getContext()).startActivityForResult(intent, Constants.ADD_POINT_REQUEST_CODE);
                    } else {
                        v.getContext().startActivity(intent);
                    }
                }
            }
        });

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (swipeListener != null) {
                    // The position is read at tap time, so it reflects later moves. RecyclerView
                    // reports NO_POSITION (-1) for a row that is being removed.
                    swipeListener.onDelete(holder.getAdapterPosition());
                }

            }
        });
        // Both branches play an animation on every bind, so each full rebind replays the enter or
        // exit animation on every row.
        if (isActivateDeleteButtons) {
            Animation animation = AnimationUtils.loadAnimation(holder.btnDelete.getContext(), R.anim.enter_from_right);
            holder.btnDelete.setVisibility(View.VISIBLE);
            holder.btnDelete.startAnimation(animation);
        } else {
            Animation animation = AnimationUtils.loadAnimation(holder.btnDelete.getContext(), R.anim.exit_to_right);
            holder.btnDelete.setVisibility(View.GONE);
            holder.btnDelete.startAnimation(animation);
        }
    }

    public static class GroupDiff extends DiffUtil.ItemCallback<Group> {
        @Override
        public boolean areItemsTheSame(@NonNull Group oldItem, @NonNull Group newItem) {
            // Compares identity, so a reloaded list of equal but new Group objects counts as all
            // new items. Name equality is checked only for pairs that pass this test.
            return oldItem == newItem;
        }

        @Override
        public boolean areContentsTheSame(@NonNull Group oldItem, @NonNull Group newItem) {
            return oldItem.getName().equals(newItem.getName());
        }
    }

    /**
     * The id is kept until this is called again. Passing null or 0 returns taps to browsing mode.
     */
    public void addWaypointToGroup(Long wpId) {
        waypointId = wpId;
        notifyDataSetChanged();
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        private final TextView groupItemView;
        private final Button btnDelete;
        private final String locale = Resources.getSystem().getConfiguration().locale.toString();

        private GroupViewHolder(View itemView) {
            super(itemView);
            groupItemView = itemView.findViewById(R.id.txt_group);
            btnDelete = itemView.findViewById(R.id.btn_delete);
        }

        public void bind(String text) {

            String groupName = text;
            // The stored name "Wszystkie" is shown as the localized general_group_all string.
            // Every other name is shown as stored.
            if (text.equals("Wszystkie")) {
                groupName = itemView.getResources().getString(R.string.general_group_all);
            }
            groupItemView.setText(groupName);
        }

        static GroupViewHolder create(ViewGroup parent) {
            // Inflated against the parent for layout params but not attached, because RecyclerView
            // attaches rows itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_group, parent, false);
            return new GroupViewHolder(view);
        }

    }

    /**
     * Flips the flag, for example from false to true, which slides in the delete button on every
     * row.
     */
    public void showDeleteButtons() {
        if (isActivateDeleteButtons) {
            isActivateDeleteButtons = false;
        } else {
            isActivateDeleteButtons = true;
        }
        notifyDataSetChanged();
    }

    /**
     * Always clears the flag, whatever its current state.
     */
    public void hideDeleteButtons() {
        isActivateDeleteButtons = false;
        notifyDataSetChanged();
    }

    public void setOnSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }
}
