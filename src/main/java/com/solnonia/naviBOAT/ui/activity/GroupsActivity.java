package com.solnonia.naviBOAT.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.adapter.GroupListAdapter;
import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.database.GroupRepository;
import com.solnonia.naviBOAT.utils.Constants;
import com.solnonia.naviBOAT.viewmodel.GroupViewModel;
import com.solnonia.naviBOAT.viewmodel.GroupViewModelFactory;

/**
 * Lists the groups to choose one. With a long extra WAYPOINT_ID (from AddPointActivity) a tap
 * puts that point into the group (GroupListAdapter reopens AddPointActivity with SET_GROUP).
 * Without it (from PlanFragment, request 10002) a tap opens the group's points (request 10001);
 * when a point was added to the plan there (MyApplication.planeItemsList), result 10003 comes
 * back and is passed on to the caller with its extras.
 */
public class GroupsActivity extends BaseActivity {

    private GroupListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);

        RecyclerView recycleGroups = findViewById(R.id.recycle_groups);
        adapter = new GroupListAdapter(new GroupListAdapter.GroupDiff());
        recycleGroups.setAdapter(adapter);
        recycleGroups.setLayoutManager(new LinearLayoutManager(context));

        adapter.addWaypointToGroup(getIntent().getLongExtra("WAYPOINT_ID", 0));

        GroupViewModel groupModel = new GroupViewModelFactory(
                GroupRepository.getInstance(AppDatabase.getInstance(context).groupDao())).create(GroupViewModel.class);
        groupModel.getAllGroups().observe(this, groups -> adapter.submitList(groups));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.ADD_POINT_REQUEST_CODE && resultCode == Constants.ADD_PLAN_RESULT_CODE) {
            setResult(resultCode, data);
            finish();
        }
    }
}
