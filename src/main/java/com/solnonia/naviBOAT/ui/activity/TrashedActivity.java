/*
 * Lists trashed waypoints and lets the user restore or permanently erase them one at a time, or
 * erase all of them after a confirmation dialog. initViews wires up the RecyclerView and adapter.
 * When GROUP_ID is -1, it queries the DAO synchronously for trashed waypoints and submits that
 * list once. Each restore or erase writes through the DAO and then finishes the activity, so the
 * shown list is never updated in place.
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
import com.solnonia.naviBOAT.adapter.TrashedListAdapter;
import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.database.WaypointDao;
import com.solnonia.naviBOAT.database.WaypointRepository;
import com.solnonia.naviBOAT.interfaces.TrashedSwipeListener;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.utils.Constants;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.IonAlert;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModelFactory;

import java.util.List;

public class TrashedActivity extends BaseActivity {
    private TrashedListAdapter adapter;
    private TextView toolbarTitle;
    private RecyclerView recyclePoints;
    private Global global;

    private Button deleteTrashedAll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trashed);

        global = new Global(context);

        initViews();
    }

    private void initViews() {
        final WaypointDao waypointDao = AppDatabase.getInstance(TrashedActivity.this).waypointDao();
        new WaypointViewModelFactory(WaypointRepository.getInstance(waypointDao));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);

        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        recyclePoints = findViewById(R.id.recycle_trashed);
        adapter = new TrashedListAdapter(new TrashedListAdapter.WaypointDiff());
        recyclePoints.setAdapter(adapter);
        recyclePoints.setLayoutManager(new LinearLayoutManager(context));

        deleteTrashedAll = findViewById(R.id.delete_trashed_all);

        deleteTrashedAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Nothing is erased until the confirm button is pressed; the confirm listener deletes
            // every trashed point and then dismisses the dialog.
            IonAlert sweetAlertDialog = new IonAlert(context, IonAlert.WARNING_TYPE)
                    .setTitleText("Potwierdzenie akcji")
                    .setContentText("UWAGA: Potwierdzenie tej akcji spowoduje trwałe wymazanie wszystkich punktów oznaczonych jako wcześniej usunięte. Przywrócenie nie będzie już możliwe.")
                    .setConfirmText("USUŃ")
                    .setCancelText("NIE")
                    .setConfirmClickListener(new IonAlert.ClickListener() {
                @Override
                public void onClick(IonAlert sDialog) {
                    deleteAllNotActiveWaypoints();
                    sDialog.dismiss();
                }
            });
                sweetAlertDialog.show();
            }
        });

        adapter.setOnSwipeListener(new TrashedSwipeListener() {
            @Override
            public void onDelete(int position) {
                // The item is found by querying the trashed waypoints again and indexing with the
                // adapter position. This relies on the query returning the same order as the list
                // submitted in initViews.
                Waypoint item = waypointDao.getAllTrashedWaypoints().get(position);
                // The waypoint is removed by id through a freshly fetched DAO.
                AppDatabase.getInstance(TrashedActivity.this).waypointDao().removeWaypoint(item.getId());

                adapter.notifyDataSetChanged();
                // The activity closes after the change rather than reloading the list.
                finish();
            }

            @Override
            public void onRestore(int position) {
                // Found the same way as in onDelete, then restored by id, after which the screen
                // closes.
                Waypoint item = waypointDao.getAllTrashedWaypoints().get(position);
                AppDatabase.getInstance(TrashedActivity.this).waypointDao().waypointRestore(item.getId());

                adapter.notifyDataSetChanged();
                finish();
            }
        });

        final Intent intent = getIntent();

        final Integer groupId = intent.getIntExtra("GROUP_ID", 0);
        final String groupName = intent.getStringExtra("GROUP_NAME");

        if (groupName != null) {
            toolbarTitle.setTextSize(15);
            toolbarTitle.setEllipsize(TextUtils.TruncateAt.END);
            toolbarTitle.setText(groupName);
        }

        // Only GROUP_ID -1 fills the list; any other value, including the default 0, leaves it
        // empty.
        if (groupId == -1) {
            List<Waypoint> waypoints = waypointDao.getAllTrashedWaypoints();
            adapter.submitList(waypoints);
        }
    }

    /**
     * Runs the DAO's bulk delete of non-active waypoints, then closes the screen.
     */
    private void deleteAllNotActiveWaypoints() {
        AppDatabase.getInstance(context).waypointDao().deleteAllNotActiveWaypoints();
        adapter.notifyDataSetChanged();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.ADD_POINT_REQUEST_CODE) {
            adapter.notifyDataSetChanged();

            // ADD_PLAN_RESULT_CODE is passed on to this activity's caller without data.
            if (resultCode == Constants.ADD_PLAN_RESULT_CODE) {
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
