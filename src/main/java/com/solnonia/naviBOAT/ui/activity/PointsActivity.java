/*
 * Shows waypoints in a RecyclerView, either all of them or one group's, and lets the user delete
 * points, pick points for a group, or add a new point. initViews builds the view model from the
 * database's waypoint DAO and reads the launching intent's extras to choose the mode and the
 * title. It then observes LiveData, so each emitted list is stored in waypointsList and also
 * submitted to the adapter. The swipe handler reads from that stored list. onActivityResult passes
 * a plan result from the add-point screen back to this activity's own caller.
 */
package com.solnonia.naviBOAT.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.adapter.WaypointListAdapter;
import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.database.WaypointDao;
import com.solnonia.naviBOAT.database.WaypointRepository;
import com.solnonia.naviBOAT.interfaces.SwipeListener;
import com.solnonia.naviBOAT.model.Group;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.utils.Constants;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModel;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModelFactory;

import java.util.ArrayList;
import java.util.List;

public class PointsActivity extends BaseActivity {
    private WaypointViewModel waypointViewModel;
    private RecyclerView recyclePoints;
    private WaypointListAdapter adapter;
    private TextView toolbarTitle;
    private Button groupAdd;

    private List<Group> groupsList = new ArrayList<>();
    /**
     * Holds the list last submitted to the adapter and is replaced on every LiveData emission; the
     * swipe handler indexes it by adapter position, so it must match what the adapter shows.
     */
    private List<Waypoint> waypointsList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The slide-in transition runs only on a first creation, not when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            try {
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            } catch (Exception e) {
            }
        }

        setContentView(R.layout.activity_points);

        initViews();
    }

    private void initViews() {
        final WaypointDao waypointDao = AppDatabase.getInstance(PointsActivity.this).waypointDao();
        // create is called on the factory directly, so each initViews call builds its own view
        // model around the repository.
        waypointViewModel = new WaypointViewModelFactory(WaypointRepository.getInstance(waypointDao))
                .create(WaypointViewModel.class);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);

        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        groupAdd = findViewById(R.id.btn_group_add);

        recyclePoints = findViewById(R.id.recycle_points);
        adapter = new WaypointListAdapter(new WaypointListAdapter.WaypointDiff());
        recyclePoints.setAdapter(adapter);
        recyclePoints.setLayoutManager(new LinearLayoutManager(context));

        adapter.setOnSwipeListener(new SwipeListener() {
            @Override
            public void onDelete(int position) {
                try {
                    Waypoint item = waypointsList.get(position);
                    // The waypoint with id 1 is handled apart from the others: it goes through
                    // remove instead of delete, and the shared Global.homeCoordinates is cleared
                    // with it.
                    if (item.getId() == 1) {
                        waypointViewModel.remove(item);
                        Global.homeCoordinates = null;
                    }
                    else {
                        waypointViewModel.delete(item);
                    }
                }
                catch (Exception e) {
                }
            }
        });

        final Intent intent = getIntent();

        // Both ids default to 0 when the extra is absent; 0 selects no particular group.
        final Integer groupId = intent.getIntExtra("GROUP_ID", 0);
        final Integer addGroupId = intent.getIntExtra("GROUP_ADD_ID", 0);

        final Boolean showFromMaps = intent.getBooleanExtra("SHOW_FROM_MAPS", false);

        final String groupName = intent.getStringExtra("GROUP_NAME");

        // When opened from the maps screen the group-add button is hidden; otherwise it is shown,
        // though add-to-group mode below may hide it again.
        if (showFromMaps) {
            groupAdd.setVisibility(View.GONE);
        }
        else {
            groupAdd.setVisibility(View.VISIBLE);
        }

        if (groupName != null) {
            toolbarTitle.setTextSize(15);
            toolbarTitle.setEllipsize(TextUtils.TruncateAt.END);

            String groupNameTmp;
            // The literal all-groups name is shown as the localized general_group_all string; any
            // other name is shown as passed.
            if (groupName.equals("Wszystkie")) groupNameTmp = getResources().getString(R.string.general_group_all);
            else groupNameTmp = groupName;

            toolbarTitle.setText(groupNameTmp);
        }

        Boolean addToGroup = intent.getBooleanExtra("ADD_TO_GROUP", false);

        // In add-to-group mode the adapter receives the target group id so that chosen points go
        // to that group. Outside this mode groupAddId is reset to 0.
        if (addToGroup) {
            groupAdd.setVisibility(View.GONE);
            toolbarTitle.setText("Dodaj do: " + groupName);
            adapter.groupAddId = addGroupId;
            adapter.addToGroupMode(true);
        }
        else {
            adapter.groupAddId = 0;
            adapter.addToGroupMode(false);
        }

        // A non-zero group id loads only that group, unless the name is the all-groups literal.
        // For example, GROUP_ID 5 named "Wszystkie" still lists every waypoint, and GROUP_ID 0
        // always does.
        if (groupId != 0 && !"Wszystkie".equals(groupName)) {
            waypointViewModel.getWaypoints(groupId).observe(this, waypoints -> {
                waypointsList = waypoints;
                adapter.submitList(waypoints);
            });
        }
        else {
            waypointViewModel.getAllWaypoints().observe(this, waypoints -> {
                waypointsList = waypoints;
                adapter.submitList(waypoints);
            });
        }

        findViewById(R.id.btn_add_new).setOnClickListener(v -> openNewWaypoint());
        findViewById(R.id.btn_trash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.showDeleteButtons();
            }
        });

        findViewById(R.id.btn_group_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a second copy of this screen in add-to-group mode, with this screen's
                // group name and id as the target. GROUP_ID is not sent, so it defaults to 0 and
                // the new screen lists every waypoint to pick from.
                Intent intentDoPonton = new Intent(context, PointsActivity.class);
                intentDoPonton.putExtra("ADD_TO_GROUP", true);
                intentDoPonton.putExtra("GROUP_NAME", groupName);
                intentDoPonton.putExtra("GROUP_ADD_ID", groupId);
                startActivity(intentDoPonton);
            }
        });
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        try {
            // The exit animation is set after super.onBackPressed has started finishing, so it
            // replaces the default close transition.
            overridePendingTransition(R.anim.exit_from_left, R.anim.exit_to_right);
        } catch (Exception e) {
        }
    }

    private void openNewWaypoint() {
        Intent intent = new Intent(PointsActivity.this, AddPointActivity.class);
        startActivityForResult(intent, Constants.ADD_POINT_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is refreshed on any return from the add-point screen. Only ADD_PLAN_RESULT_CODE
        // closes this screen with the same code. PONTON_TARGET_ID is forwarded only when present
        // and non-zero; a missing or zero id gives a result with no data.
        if (requestCode == Constants.ADD_POINT_REQUEST_CODE) {
            adapter.notifyDataSetChanged();
            if (resultCode == Constants.ADD_PLAN_RESULT_CODE) {
                if (data != null) {
                    final Bundle extras = data.getExtras();

                    if (extras != null) {
                        final int idPontonu = extras.getInt("PONTON_TARGET_ID", 0);

                        if (idPontonu != 0) {
                            Intent intent = new Intent();
                            intent.putExtra("PONTON_TARGET_ID", idPontonu);

                            setResult(resultCode, intent);
                            finish();
                            return;
                        }
                    }
                }

                setResult(resultCode);
                finish();
            }
        }
        // A SHOW_ON_MAP result is only logged.
        if (requestCode == Constants.SHOW_ON_MAP) {
            System.out.println("=== SHOW ON MAP");
        }
    }
}
