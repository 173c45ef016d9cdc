/*
 * Shows the groups stored in the Room database and lets the user add and delete groups and open
 * trashed items. A GroupViewModel built over GroupRepository supplies live data, which refills the
 * adapter and a local copy that maps swipe positions to groups. On each view creation, a
 * background task makes sure a default group with id 0 exists. Deleting any other group first
 * moves its waypoints to that group. The sync button shows only when the syncNaviPoints preference
 * is not 1, and this is rechecked on start and whenever the fragment is shown again.
 */
package com.solnonia.naviBOAT.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.adapter.GroupListAdapter;
import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.database.GroupDao;
import com.solnonia.naviBOAT.database.GroupRepository;
import com.solnonia.naviBOAT.interfaces.SwipeListener;
import com.solnonia.naviBOAT.model.Group;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.ui.activity.TrashedActivity;
import com.solnonia.naviBOAT.utils.Constants;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.viewmodel.GroupViewModel;
import com.solnonia.naviBOAT.viewmodel.GroupViewModelFactory;

import java.util.ArrayList;
import java.util.List;

public class GroupsFragment extends Fragment {
    private Context context;
    private  RecyclerView  recyclePoints;
    private Button btnTrash, btnSync;
    private RelativeLayout groupTrashed;
    private SharedPreferences baseSettings;
    private GroupListAdapter adapter;
    private GroupViewModel groupModel;
    /**
     * Replaced by each live data emission; onDelete indexes it by adapter position, so it must
     * mirror the list the adapter was given.
     */
    private List<Group> groupsList = new ArrayList<>();
    private Global global;

    public GroupsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groups, container, false);

        initViews(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        allowSyncVisible();
    }

    private void initViews(View containerView) {
        global = new Global(getContext());

        recyclePoints = containerView.findViewById(R.id.recycle_points);
        adapter = new GroupListAdapter(new GroupListAdapter.GroupDiff());
        recyclePoints.setAdapter(adapter);
        recyclePoints.setLayoutManager(new LinearLayoutManager(context));
        groupTrashed = containerView.findViewById(R.id.group_trashed);
        btnTrash = containerView.findViewById(R.id.btn_trash);
        btnSync = containerView.findViewById(R.id.btn_sync);

        baseSettings = context.getSharedPreferences("BaseSettings", Context.MODE_PRIVATE);

        GroupDao groupDao = AppDatabase.getInstance(requireContext()).groupDao();
        GroupRepository groupRepository = GroupRepository.getInstance(groupDao);
        // The factory is called directly, so no ViewModelProvider keeps the view model, and a new
        // one is made with each view.
        groupModel = new GroupViewModelFactory(groupRepository).create(GroupViewModel.class);


        // Tied to the view lifecycle owner, so updates stop when the view is destroyed even if the
        // fragment lives on.
        groupModel.getAllGroups().observe(getViewLifecycleOwner(), groups -> {
            groupsList = groups;
            if (groupsList == null || groupsList.isEmpty()) {
                new Group("Wszystkie");
            }
            adapter.submitList(groups);

        });


         groupTrashed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentTrashed = new Intent(getContext(), TrashedActivity.class);
                intentTrashed.putExtra("GROUP_ID", -1);
                intentTrashed.putExtra("GROUP_NAME", "Usunięte");
                // Started from the activity, so the TRASHED_SYNC result goes to the activity's
                // onActivityResult, not to this fragment's.
                getActivity().startActivityForResult(intentTrashed, Constants.TRASHED_SYNC);
            }
        });

        // Obsługa przycisku USUN
        adapter.setOnSwipeListener(new SwipeListener() {
            @Override
            public void onDelete(int position) {
                Group selectedGroup = groupsList.get(position);
                // The group at position 0 is treated as the base group and cannot be removed; the
                // check uses the position, not the id.
                if (position == 0) {
                    global.showAlertWarn("Problem", "Nie można usunąć grupy podstawowej!");
                } else {
                    AppDatabase db = AppDatabase.getInstance(context);
                    // Waypoints of the removed group are moved to group 0 before the group is
                    // deleted, so none stay tied to a deleted id.
                    db.waypointDao().changeWaypointsGroup(selectedGroup.getId(), 0L);
                    groupModel.delete(selectedGroup);
                }
            }
        });

        //dodaj grupę domyślną jeżeli takiej nie ma
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Wykonaj operację na wątku tła
                GroupDao groupDao = AppDatabase.getInstance(requireContext()).groupDao();
                // Room refuses queries on the main thread by default, so the check runs in
                // AsyncTask's background executor.
                boolean groupExists = groupDao.isGroupExists(0);
                if (groupExists == false ) {
                    Group group = new Group("Wszystkie");
                    // The id is fixed at 0 so that the existence check and the waypoint move in
                    // onDelete both refer to this group.
                    group.setId(0);
                    groupModel.insert(group);
                }
            }
        });

        containerView.findViewById(R.id.btn_add_new).setOnClickListener(view -> {
            addNewGroup();
        });

        containerView.findViewById(R.id.btn_trash).setOnClickListener(view -> {
            // Only shows the delete buttons; onHiddenChanged hides them again when the fragment is
            // shown.
            adapter.showDeleteButtons();
        });

        btnSync.setOnClickListener(v -> {
            MainActivity activity = (MainActivity) getActivity();
            activity.syncNaviPoints(true, true);
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Hide and show transactions do not call onStart, so the sync button and the delete
            // buttons are refreshed here.
            allowSyncVisible();
            adapter.hideDeleteButtons();
        }
    }

    private int getRandomNumber(int min, int max) {
        // Math.random lies in [0, 1), so after truncation the result runs from min to max minus 1;
        // for 10000 and 30000 that is 10000 to 29999.
        return (int) ((Math.random() * (max - min)) + min);
    }

    private void allowSyncVisible () {
        // A stored value of 1 hides the sync button; a missing value or any other value shows it.
        if (baseSettings.getInt("syncNaviPoints", 0) == 1) {
            btnSync.setVisibility(View.GONE);
        } else {
            btnSync.setVisibility(View.VISIBLE);
        }
    }

    private void addNewGroup() {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_add_group);
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.findViewById(R.id.btn_add).setOnClickListener(view -> {
            // The dialog closes before the field is read; a name that is empty after trimming adds
            // nothing.
            dialog.dismiss();
            String groupName = ((EditText)dialog.findViewById(R.id.edit_group)).getText().toString().trim();
            if (!groupName.isEmpty()) {
                Group group = new Group(groupName);
                // New groups get a random id from 10000 to 29999, which keeps them apart from the
                // default id 0.
                group.setId(getRandomNumber(10000, 30000));
                groupModel.insert(group);
            }

        });
        dialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
