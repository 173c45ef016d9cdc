/*
 * Shows plan items with a number, a direction label and either their coordinates or their status,
 * and lets the hosting PlanFragment edit or delete them. The fragment is both the target of the
 * AddTaskActivity result and the SwipeListener that receives deletes. The item list is shared with
 * the fragment by reference. Binding the last row can also make the fragment add back points,
 * depending on an application-wide flag.
 */
package com.solnonia.naviBOAT.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.solnonia.naviBOAT.MyApplication;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.interfaces.SwipeListener;
import com.solnonia.naviBOAT.model.PlaneItem;
import com.solnonia.naviBOAT.ui.activity.AddTaskActivity;
import com.solnonia.naviBOAT.ui.fragment.PlanFragment;
import com.solnonia.naviBOAT.utils.Constants;

import java.util.ArrayList;

public class PlanListAdapter extends RecyclerView.Adapter<PlanListAdapter.PlanViewHolder> {

    private ArrayList<PlaneItem> planeItems;
    private PlanFragment fragment;
    private SwipeListener swipeListener;
    private Boolean isActivateDeleteButtons = false;

    public PlanListAdapter(PlanFragment fragment, ArrayList<PlaneItem> planeItems) {
        this.fragment = fragment;
        this.planeItems = planeItems;
        // This compiles only because PlanFragment implements SwipeListener, so this listener is
        // never null after construction.
        this.swipeListener = fragment;
    }

    @Override
    public PlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_plan, parent, false);
        return new PlanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlanViewHolder holder, int position) {
        holder.bind(position);
        holder.planItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), AddTaskActivity.class);
                // PLANE_INDEX is the position passed to this bind, so it stays correct only while
                // rows are rebound after the list changes.
                intent.putExtra("PLANE_INDEX", position);
                fragment.startActivityForResult(intent, Constants.ADD_TASK_REQUEST_CODE);
            }
        });
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (swipeListener != null) {
                    swipeListener.onDelete(holder.getAdapterPosition());
                }

            }
        });
        // The swipe-menu button and the slide-in remove button report the same delete, with the
        // position read at tap time.
        holder.deletebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeListener != null) {
                    swipeListener.onDelete(holder.getAdapterPosition());
                }
            }
        });
        // Runs on every bind, so each showDeleteButtons call replays the enter or exit animation
        // on all rows.
        if (isActivateDeleteButtons) {
            Animation animation = AnimationUtils.loadAnimation(holder.removeButton.getContext(), R.anim.enter_from_right);
            holder.removeButton.setVisibility(View.VISIBLE);
            holder.removeButton.startAnimation(animation);
        } else {
            Animation animation = AnimationUtils.loadAnimation(holder.removeButton.getContext(), R.anim.exit_to_right);
            holder.removeButton.setVisibility(View.GONE);
            holder.removeButton.startAnimation(animation);
        }
    }


    @Override
    public int getItemCount() {
        return planeItems.size();
    }

    /**
     * Not static, so bind can read the adapter's planeItems and fragment directly.
     */
    class PlanViewHolder extends RecyclerView.ViewHolder {

        private final View planItemView;
        private final TextView pointTextView;
        private final TextView detailTextView;
        private final Button deletebutton;
        private final SwipeMenuLayout swipeMenuLayout;
        private final Button removeButton;


        private PlanViewHolder(View itemView) {
            super(itemView);
            planItemView = itemView.findViewById(R.id.layout_item);
            pointTextView = itemView.findViewById(R.id.txt_point);
            detailTextView = itemView.findViewById(R.id.txt_detail);
            deletebutton = itemView.findViewById(R.id.btn_delete);
            swipeMenuLayout = itemView.findViewById(R.id.SwipeMenuLayout);
            removeButton = itemView.findViewById(R.id.btn_remove);
        }

        public void bind(int position) {

            // This runs during binding, before this row's text is set, whenever the last row is
            // bound and the application-wide isBackPointsAdded flag is false.
            if (position == planeItems.size() - 1 && !MyApplication.getInstance().isBackPointsAdded) {
                fragment.addBackPoints();
            }

            // Numbers are 1-based. For example, position 0 for a TO item named X gives "(1) ",
            // then the plane_to text, then "X".
            String pointText = "(" + (position + 1) + ")";
            PlaneItem planeItem = planeItems.get(position);

            // Only TO and FROM items set a background here. A reused row holding another target
            // type keeps its previous background.
            if (planeItem.getTypeTarget() == PlaneItem.TypeTarget.TO) {
                pointText = pointText + " " + itemView.getContext().getString(R.string.plane_to) + " ";
                planItemView.setBackgroundResource(R.color.color_view_back);
            }

            if (planeItem.getTypeTarget() == PlaneItem.TypeTarget.FROM) {
                pointText = pointText + " " + itemView.getContext().getString(R.string.plane_back) + " ";
                planItemView.setBackgroundResource(R.color.color_setting_segmented_back);
            }

            pointText = pointText + planeItem.getName();
            pointTextView.setText(pointText);

            // A running item replaces the direction background set above with the running colour.
            if (planeItem.isRunning()) {
                detailTextView.setText(R.string.plane_task_in_progress);
                planItemView.setBackgroundResource(R.color.color_point_running);
            } else {
                detailTextView.setText(String.format("Lat: %s Lon: %s", planeItem.getLatitude(), planeItem.getLongitude()));
            }

            // This runs last, so a reached point shows this text instead of the coordinates or the
            // in-progress text. The else resets the colour of a reused row.
            if (planeItem.isPointReached()) {
                detailTextView.setText("Cel osiągnięty.");
                detailTextView.setTextColor(fragment.getContext().getResources().getColor(R.color.color_point_reached));
            } else {
                detailTextView.setTextColor(fragment.getContext().getResources().getColor(R.color.grey_circle));
            }

        }

    }
    /**
     * Flips the shared flag and rebinds every row so each one slides its remove button in or out.
     */
    public void showDeleteButtons() {
        if (isActivateDeleteButtons) {
            isActivateDeleteButtons = false;
        } else {
            isActivateDeleteButtons = true;
        }
        notifyDataSetChanged();
    }
}
