/*
 * Shows the editable route plan, keeps its return leg and final home or base point in step, and
 * sends the plan to the connected boat as JSON task messages through the host activity's
 * SerialListener. The plan is the application-wide planeItemsList; this fragment edits that list
 * in place, so every change is shared with the adapter and with other screens. Points can go out
 * one at a time, with the next task sent only after an INFO-TASK-ACK arrives on the telemetry
 * stream, or all at once for demo mode and older devices. Pong sections from PongViewModel switch
 * the start and stop controls and mark points as reached while the boat follows the route.
 */
package com.solnonia.naviBOAT.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.addisonelliott.segmentedbutton.SegmentedButton;
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.facebook.FacebookSdk;
import com.google.android.gms.maps.model.LatLng;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.solnonia.naviBOAT.MyApplication;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.adapter.PlanListAdapter;
import com.solnonia.naviBOAT.bluetooth.SerialListener;
import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.database.WaypointDao;
import com.solnonia.naviBOAT.database.WaypointRepository;
import com.solnonia.naviBOAT.interfaces.SwipeListener;
import com.solnonia.naviBOAT.interfaces.TabBarListener;
import com.solnonia.naviBOAT.model.PlaneItem;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.ui.activity.GroupsActivity;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.utils.Constants;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.IonAlert;
import com.solnonia.naviBOAT.viewmodel.PongViewModel;
import com.solnonia.naviBOAT.viewmodel.TelemetryViewModel;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModel;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModelFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

/**
 * Implements SwipeListener so that a row can be deleted by its list position through onDelete.
 */
public class PlanFragment extends Fragment implements SwipeListener {
    private MainActivity activity;
    private PlanListAdapter adapter;
    private RecyclerView recyclePoints;

    private Button autopilotStart;
    private ConstraintLayout emptyPlanesLayout;
    private ArrayList<PlaneItem> planeItemsList;
    private SegmentedButtonGroup returnAfterGroup;
    private SegmentedButton segmentHome;
    private LatLng homeCoordinate;
    private LatLng baseCoordinate;
    /**
     * Makes sure the missing-GPS warning in backToHomeSet is shown at most once for each fragment
     * instance, since nothing sets it back to false.
     */
    private Boolean isNotifyNoGps = false;
    private ImageButton emptyPlanesAddTo;
    private LinearLayout planButtons;
    private LinearLayout planControlAp;
    /**
     * Flaps-open value for a newly added home or base point, copied by addBackPoints from the last
     * id-1 FROM item before that item is removed.
     */
    private Integer homePointFpOpen = 0;
    /**
     * Set by allToReached when the boat is within 10 m of the last point; while it is true,
     * parsePongSections stops marking points as reached.
     */
    private Boolean pointsAllReached =false;
    /**
     * demoMode and demoModeEnabled both come from the demo_mode preference; demoMode stops the
     * reached-marking, and demoModeEnabled makes the start button use sendAllTasks.
     */
    private Boolean demoMode = false;
    private KProgressHUD kHud;
    private Boolean sendingPlanInProgress=false;
    private Button btnTest;
    private Boolean demoModeEnabled =false;
    private TabBarListener tabBarListener;
    private View layoutNavigateTask;
    private WaypointViewModel waypointViewModel;
    private LiveData<Waypoint> homeWaypoint;
    private SharedPreferences baseSettings;
    private double txVerFirmware;
    private double rxVerFirmware;
    private double txVerBoard;
    private double rxVerBoard;
    private int planeTaskActualSendNum = 0;
    private RelativeLayout layoutProgressBarTasks;
    private TextView progressBarTaskText;
    private SerialListener serialListener;
    /**
     * Highest task number (1-based) the device has acknowledged; the watchdog in sendTaskToDevice
     * compares it with the task it just sent.
     */
    private int taskProgressLastAck =0;
    /**
     * Counts missed acknowledgements over a whole acknowledged send and is reset only in
     * sendTasksInProgressChecking, so three misses on any tasks stop the transfer.
     */
    private int counterTaskProgressRetry =0;
    private ProgressBar progressBarTasks;
    private Button progressBarTasksBtnClose;
    private Integer autoBackSet;
    public Global global;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The observers are registered before the view is inflated. Pong sections are ignored
        // until a current position exists, because parsePongSections measures the distance from
        // Global.actCoordinates.
        new ViewModelProvider(requireActivity()).get(PongViewModel.class).getPongSections().observe(getViewLifecycleOwner(), sections -> {
            if (Global.actCoordinates != null) {
                parsePongSections(sections);
            }
        });
        // Every telemetry message passes through here, and that is how acknowledgements drive the
        // one-task-at-a-time send.
        new ViewModelProvider(requireActivity()).get(TelemetryViewModel.class).getMsg().observe(getViewLifecycleOwner(), msg -> {
            parseTelemetrySections(msg);
        });
        View view = inflater.inflate(R.layout.fragment_plan, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View rootView) {
        WaypointDao waypointDao = AppDatabase.getInstance(getContext()).waypointDao();
        waypointViewModel = new WaypointViewModelFactory(WaypointRepository.getInstance(waypointDao)).create(WaypointViewModel.class);

        layoutNavigateTask = rootView.findViewById(R.id.layout_navigate_task);
        planControlAp = rootView.findViewById(R.id.layout_plan_control_ap);
        planButtons= rootView.findViewById(R.id.layout_plan_buttons);
        autopilotStart= rootView.findViewById(R.id.btn_autopilot_start);

        // This keeps a reference to the shared application list rather than a copy, so clearing,
        // deleting and adding points here changes the plan everywhere.
        planeItemsList = MyApplication.getInstance().planeItemsList;
        recyclePoints = rootView.findViewById(R.id.recycle_points);
        adapter = new PlanListAdapter(this, planeItemsList);

        recyclePoints.setAdapter(adapter);
        recyclePoints.setLayoutManager(new LinearLayoutManager(activity));

        emptyPlanesLayout = rootView.findViewById(R.id.empty_planes_layout);
        emptyPlanesAddTo = rootView.findViewById(R.id.empty_planes_add_to);

        btnTest = rootView.findViewById(R.id.btn_test);
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        emptyPlanesAddTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), GroupsActivity.class);
                // The request code is checked in onActivityResult, which refreshes the list only
                // when GroupsActivity returns ADD_PLAN_RESULT_CODE.
                startActivityForResult(intent, Constants.ADD_PLAN_REQUEST_CODE);
            }
        });

        rootView.findViewById(R.id.btn_add_plan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), GroupsActivity.class);
                startActivityForResult(intent, Constants.ADD_PLAN_REQUEST_CODE);
            }
        });

        rootView.findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the shared list and then calling refreshAdapter shows the empty layout
                // and rebuilds the back points, which is a no-op for an empty list.
                planeItemsList.clear();
                refreshAdapter();
                System.out.println("Plane cleared !");
            }
        });

        rootView.findViewById(R.id.btn_autopilot_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // serialListener is set only in onAttach, when the host activity implements
                // SerialListener.
                serialListener.writeBleTelemetry("{\"ap-stop\": \"1\"}");
            }
        });

        rootView.findViewById(R.id.btn_autopilot_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs a connected receiver. While rxconnected is False the user gets
                // only a warning, and the button keeps its label.
                if (MainActivity.rxconnected == MainActivity.RxConnected.False) {
                    new IonAlert(getContext(), IonAlert.WARNING_TYPE)
                            .setTitleText(getString(R.string.general_warning_title))
                            .setContentText(getString(R.string.general_connect_rx_required))
                            .setConfirmText(getString(R.string.general_close))
                            .show();
                } else {
                    autopilotStart.setText(R.string.plane_sending_plane);
                    autopilotStart.setBackground(getResources().getDrawable(R.drawable.button_addplan_grey) );

                    if(demoModeEnabled){
                        sendAllTasks();
                    }else{
                        // Chooses the acknowledged send by receiver version. For example, firmware
                        // 2.40 on board 2.0 and firmware 1.90 on board 1.2 both use it, while
                        // firmware 1.80 on board 1.2 does not. Board 1.2 is matched by exact
                        // double equality. Stored versions default to 0.0, which falls through to
                        // sendAllTasks.
                        if ((rxVerFirmware >= 2.33 && rxVerBoard>=2) || (rxVerFirmware > 1.84 && rxVerBoard==1.2)){
                            sendTasksInProgressChecking();
                        }else{
                            // older firmware or board: send everything at once without acknowledgements
                            sendAllTasks();
                        }
                    }
                }
            }
        });

        rootView.findViewById(R.id.btn_trash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.showDeleteButtons();
            }
        });

        segmentHome = rootView.findViewById(R.id.segment_home);
        returnAfterGroup = rootView.findViewById(R.id.segmented_return_after);
        // Changing the return-after choice first removes the first id-1 FROM item, which is the
        // home or base point added at the end of the plan. backToHomeSet then appends the point
        // that fits the new position.
        returnAfterGroup.setOnPositionChangedListener(position -> {
            planeItemsList.stream()
                    .filter(f -> f.getId() == 1 && f.getTypeTarget()== PlaneItem.TypeTarget.FROM)
                    .findFirst()
                    .ifPresent(o -> planeItemsList.remove(o));
            backToHomeSet();
            adapter.notifyDataSetChanged();
        });


        baseSettings = this.getContext().getSharedPreferences("BaseSettings", Context.MODE_PRIVATE);
        if (baseSettings.getBoolean("demo_mode", false)){
            demoMode = true;
        }

        global = new Global(getContext());


        SharedPreferences versionsDevices = FacebookSdk.getApplicationContext().getSharedPreferences("VERSION_DEVICES" , Context.MODE_PRIVATE);
        // Versions are stored as the raw long bits of a double, so they are decoded with
        // longBitsToDouble; a missing key decodes to 0.0.
        txVerFirmware = Double.longBitsToDouble(versionsDevices.getLong("tx_fw", 0));
        rxVerFirmware = Double.longBitsToDouble(versionsDevices.getLong("rx_fw", 0));
        txVerBoard = Double.longBitsToDouble(versionsDevices.getLong("tx_mb", 0));
        rxVerBoard = Double.longBitsToDouble(versionsDevices.getLong("rx_mb", 0));

        layoutProgressBarTasks = rootView.findViewById(R.id.layout_progress_tasks);
        progressBarTaskText = rootView.findViewById(R.id.progressBarTasksText);
        progressBarTasks = rootView.findViewById(R.id.progressBarTasks);
        progressBarTasksBtnClose = rootView.findViewById(R.id.progressBarTasksBtnClose);
        progressBarTasksBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLayoutProgressBar();
            }
        });

        if(this.baseSettings.getBoolean("demo_mode", false)){
            demoModeEnabled =true;
        }else{
            demoModeEnabled =false;
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment is shown again, the list and the return legs are rebuilt and the
        // start button is enabled again, since an earlier send may have left it disabled.
        if (!hidden) {
            refreshAdapter();
            backToHomeSet();
            adapter.notifyDataSetChanged();
            autopilotStart.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAdapter();
    }

    @Override
    public void onDelete(int position) {
        System.out.println("DEL index:" + position);
        // Removes by adapter position in the shared list, so the position must match the list
        // order. Back points are not rebuilt here.
        planeItemsList.remove(position);
        adapter.notifyDataSetChanged();
        if (planeItemsList.size() == 0) {
            layoutNavigateTask.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the reached flag on every item to false so the next send includes all points again.
     * It also sets pointsAllReached, so pong updates stop marking points until a new send clears
     * it.
     */
    private void allToReached(){
        for (PlaneItem item : planeItemsList){ item.setPointReached(false); }
        pointsAllReached = true;
    }

    /**
     * Order matters here: the stop command (and !FS_STOP when the auto_back preference is 1) goes
     * out before the first task. The counters are reset so that a new send starts from index 0
     * with no earlier acknowledgements or misses.
     */
    private void sendTasksInProgressChecking(){

        pointsAllReached=false;
        autopilotStart.setEnabled(false);

        autoBackSet = baseSettings.getInt("auto_back", 0);
        if (autoBackSet == 1) {
            serialListener.writeBleTelemetry("!FS_STOP");
        }

        serialListener.writeBleTelemetry("{\"ap-stop\": \"1\"}");

        layoutProgressBarTasks.setVisibility(View.VISIBLE);

        planeTaskActualSendNum=0;
        taskProgressLastAck=0;
        counterTaskProgressRetry=0;
        sendTaskInProgress(0);
    }

    /**
     * actNum is a zero-based index into the points not yet reached, and this list is rebuilt on
     * every call. It is called with the acknowledged number, so an acknowledgement of task k sends
     * index k, which is task k+1. With three open points the messages are 1:3, 2:3 and 3:3, and an
     * acknowledgement of 3 reaches the finish branch.
     */
    private void sendTaskInProgress(int actNum){

        List<PlaneItem> planeItemInSend = planeItemsList.stream().filter(f -> f.isPointReached() == false).collect(Collectors.toList());
        int allSize = planeItemInSend.size();

        progressBarTasks.setMax(allSize);

        if (allSize>actNum){

            progressBarTasks.setProgress(actNum);
            sendTaskToDevice( actNum+1, allSize , planeItemInSend.get(actNum));
            planeTaskActualSendNum++;
        }else{

            planeTaskActualSendNum=0;
            progressBarTasks.setProgress(progressBarTasks.getMax());
            // After the last acknowledgement, this waits 300 ms and then, on the UI thread, hides
            // the progress, switches to tab 0 on tablets or tab 3 otherwise, and cancels the
            // timer. The cancel makes it run only once despite the fixed rate.
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLayoutProgressBar();

                            if (global.isTablet()){
                                tabBarListener.onChangeTab(0);
                            }else{
                                tabBarListener.onChangeTab(3);
                            }
                            sendingPlanInProgress=false;
                            timer.cancel();
                        }
                    });
                }
            }, 300,1000);
        }
    }

    /**
     * Sends a single task with c fixed at 0. t is 1 for INTER or TEMP points and 0 otherwise, and
     * n is "actNum:allItemsInPlane" with actNum 1-based. A watchdog then checks every 2 s, first
     * after 2 s, whether this task has been acknowledged.
     */
    private void sendTaskToDevice(int actNum, int allItemsInPlane, PlaneItem taskInPlane){

        Integer taskType=0;

        if ( (taskInPlane.getTypePoint() == PlaneItem.TypePoint.INTER) || (taskInPlane.getTypePoint() == PlaneItem.TypePoint.TEMP)){
            taskType =1;
        }

        String numTaskStr = "\""+ actNum +":" + allItemsInPlane + "\"";
        serialListener.writeBleTelemetry("{\"task_p\":[{\"n\":"+numTaskStr+",\"c\":0,\"lat\":"+taskInPlane.getLatitude()+",\"lon\":"+taskInPlane.getLongitude()+",\"fp\":"+taskInPlane.getFlapsOpen()+",\"t\":"+taskType+"}]}");

        progressBarTaskText.setText(getResources().getString(R.string.plane_sending_progress) + " ( " + actNum + "/" + allItemsInPlane +" ) ");

        Timer timerCheckTaskPgs = new Timer();
        timerCheckTaskPgs.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For example, if task 2 was sent and taskProgressLastAck is still 1 after
                        // 2 s, the same point is sent again through sendTaskInProgress(1). The
                        // third miss of the whole send shows a connection error and ends the
                        // transfer instead.
                        if (taskProgressLastAck<actNum){
                            counterTaskProgressRetry++;
                            System.out.println("COUNTER: " + counterTaskProgressRetry);
                            if (counterTaskProgressRetry>=3){
                                System.out.println("CANCEL TIMER....");
                                timerCheckTaskPgs.cancel();
                                global.showAlertWarn("Error", getResources().getString(R.string.error_in_connection));
                                hideLayoutProgressBar();
                            }else{
                                System.out.println("RETYING TASK NUM: " + actNum);
                                timerCheckTaskPgs.cancel();
                                sendTaskInProgress(actNum-1);
                            }
                        }else{
                            // Once the acknowledgement has arrived, the watchdog stops. The next
                            // task was already sent from parseTelemetrySections.
                            timerCheckTaskPgs.cancel();
                        }
                    }
                });
            }
        }, 2000,2000);

    }

    /**
     * Shared end state for success, error and the close button. It restores the start button,
     * hides the progress layout and clears the sending flag so that pong updates can reset the
     * button label again.
     */
    private void hideLayoutProgressBar(){
        autopilotStart.setText("AUTOPILOT START");
        autopilotStart.setBackground(getResources().getDrawable(R.drawable.button_addplan_back));
        layoutProgressBarTasks.setVisibility(View.GONE);
        sendingPlanInProgress=false;
        autopilotStart.setEnabled(true);
    }

    /**
     * Unacknowledged send, run 300 ms after the click. Every open point goes out in one burst, and
     * all of them carry the same c value, picked once from 100 to 299. For points A (reached), B
     * and C, only B as 1:2 and C as 2:2 are sent.
     */
    private void sendAllTasks(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pointsAllReached=false;
                autopilotStart.setEnabled(false);

                int randomNumber = getRandomNumber(100, 300);
                String cSec = String.valueOf(randomNumber);

                autoBackSet = baseSettings.getInt("auto_back", 0);
                if (autoBackSet == 1) {
                    serialListener.writeBleTelemetry("!FS_STOP");
                }

                serialListener.writeBleTelemetry("{\"ap-stop\": \"1\"}" );

                Integer num=0;
                for (PlaneItem point : planeItemsList) {

                    sendingPlanInProgress = true;
                    autopilotStart.setText(R.string.plane_sending_plane);
                    autopilotStart.setBackground(getResources().getDrawable(R.drawable.button_addplan_grey) );

                    if (!point.isPointReached()){

                        num++;
                        // The open-point count is recomputed for every point, but no flags change
                        // inside the loop, so the total in n stays the same for all tasks of one
                        // send.
                        List<PlaneItem> planeItemInSend = planeItemsList.stream().filter(f -> f.isPointReached() == false).collect(Collectors.toList());
                        String numTask = "\""+ num +":" + planeItemInSend.size() + "\"";

                        Integer taskType=0;

                        if ( (point.getTypePoint() == PlaneItem.TypePoint.INTER) || (point.getTypePoint() == PlaneItem.TypePoint.TEMP)){
                            taskType =1;
                        }
                        serialListener.writeBleTelemetry("{\"task\":[{\"n\":"+numTask+",\"c\":"+cSec+",\"lat\":"+point.getLatitude()+",\"lon\":"+point.getLongitude()+",\"fp\":"+point.getFlapsOpen()+",\"t\":"+taskType+"}]}");
                    }
                }
                if (global.isTablet()){
                    tabBarListener.onChangeTab(0);
                }else{
                    tabBarListener.onChangeTab(3);
                }
                sendingPlanInProgress=false;
            }
        }, 300);
    }

    private void parseTelemetrySections(String sections){

        // Accepts only messages that split into exactly two parts on ':'; for example,
        // INFO-TASK-ACK:2 records acknowledgement 2 and sends task index 2. Other shapes are
        // ignored. A second part that is not a number shows an error and ends the send.
        if(sections.contains("INFO-TASK-ACK")){
            try {
                String[] ackParts = sections.split(":");
                if (ackParts.length == 2  ){

                    taskProgressLastAck = Integer.parseInt(ackParts[1]);
                    sendTaskInProgress(taskProgressLastAck);
                }
            } catch (Exception ex) {
                global.showAlertWarn("Error", getResources().getString(R.string.error_occurred));
                hideLayoutProgressBar();
            }
        }

    }

    /**
     * Field 0 equal to none means there is no data. Field 4 is the autopilot state, where 1 shows
     * the running controls and 0 shows the plan buttons again. Field 6 is a target number used to
     * mark the points before it as reached. Any exception, such as a short array or a non-numeric
     * field, is swallowed, so a bad pong changes nothing after the failing step.
     */
    private void parsePongSections(String[] pongSections){

        if ("none".equals(pongSections[0])){
            return;
        }

        try {
            String staAutopilot = pongSections[4];
            if (staAutopilot != null) {
                Integer AP = Integer.parseInt(staAutopilot);
                if (AP == 1) {
                    planButtons.setVisibility(View.GONE);
                    planControlAp.setVisibility(View.VISIBLE);

                } else if (AP == 0) {

                    // With an empty plan the plan buttons stay as they are. While a send is
                    // running the button keeps its sending label.
                    if (!planeItemsList.isEmpty()) {
                        planButtons.setVisibility(View.VISIBLE);
                        if(!sendingPlanInProgress){
                            autopilotStart.setText("AUTOPILOT START");
                            autopilotStart.setBackground(getResources().getDrawable(R.drawable.button_addplan_back));
                        }
                    }
                    planControlAp.setVisibility(View.GONE);
                }
            }

            String targetField = pongSections[6];
            if (targetField != null) {
                Integer targetNum = Integer.parseInt(targetField);

                if (targetNum > 0) {

                    //Check last simple. point
                    if (planeItemsList.size() == targetNum){

                        try {
                            PlaneItem lastPoint = planeItemsList.get(targetNum-1);
                            float[] results = new float[1];
                            Location.distanceBetween(Global.actCoordinates.latitude, Global.actCoordinates.longitude,
                                    lastPoint.getLatitude(), lastPoint.getLongitude(),
                                    results);

                            Integer distance = (int) results[0];
                            if (distance < 10) {
                                System.out.println("Distance to last point: " + distance);
                                allToReached();
                            }
                        }catch (Exception ex){
                            System.out.println("Warning: " + ex);
                        }
                    }

                    Integer counter=0;
                    for (PlaneItem planeItem : planeItemsList) {

                        if (planeItem.isPointReached()) {
                            counter++;
                            continue;
                        }else{

                            // An open item is marked reached only when its list index is below
                            // targetNum-1, because already reached items are still counted. With
                            // target 3 and five open points, indexes 0 and 1 are marked and index
                            // 2 onward stay open. Nothing is marked after allToReached or in demo
                            // mode.
                            if (counter < (targetNum-1) && !planeItem.isPointReached() && planeItemsList.size()>counter && !pointsAllReached && !demoMode){
                                planeItem.setPointReached(true);
                                System.out.println("Set reached point: " + planeItem.getName());
                            }
                            counter++;
                        }
                    }
                }
            }
        } catch (Exception ex) { }
    }

    private int getRandomNumber(int min,int max) {
        // Math.random is below 1, so the result runs from min up to max-1; 100 and 300 give 100 to
        // 299.
        return (int) ((Math.random() * (max - min)) + min);
    }

    /**
     * Appends the final point only when the plan is not empty and its last item does not already
     * have id 1, which stops a second home or base point. Position 2 uses the stored home
     * waypoint, position 1 uses the current GPS fix, and other positions add nothing.
     */
    private void backToHomeSet(){
        if (!planeItemsList.isEmpty()){

            System.out.println("OK 1");
            PlaneItem lastItem =planeItemsList.get(planeItemsList.size() - 1);
            if(returnAfterGroup.getPosition() == 2 && lastItem.getId()!=1){
                if (homeCoordinate!=null) {
                    System.out.println("Adding home point.");
                    addHomePoint(homeCoordinate, getString(R.string.general_home));
                }else{
                    // Without a stored home waypoint the home choice cannot be used, so the user
                    // is warned and the selection moves to the base option.
                    global.showAlertWarn(getString(R.string.general_plane_title), getString(R.string.plane_home_point_not_set));
                    returnAfterGroup.setPosition(1,true);
                }
            }else if(returnAfterGroup.getPosition() == 1 && lastItem.getId()!=1){
                if (Global.actCoordinates!=null){
                    // Rounds to 7 decimals, so 52.123456789 becomes 52.1234568. String.format
                    // follows the default locale, which may print a comma, so commas are turned
                    // into dots before parsing.
                    Double h_lat = Double.parseDouble(String.format("%.7f", Global.actCoordinates.latitude).replace(',', '.'));
                    Double h_lon = Double.parseDouble(String.format("%.7f", Global.actCoordinates.longitude).replace(',', '.'));
                    baseCoordinate = new LatLng(h_lat,h_lon);
                    addHomePoint(baseCoordinate, getString(R.string.plane_base_start_point));
                }else{
                    if (!isNotifyNoGps){
                        global.showAlertWarn(getString(R.string.general_plane_title), getString(R.string.plane_gps_signal_needed));
                        isNotifyNoGps=true;
                    }
                }
            }
        }
    }

    private void addHomePoint(LatLng coordinates, String text){
        // Skips adding only when an id-1 item with target TO is in the plan. The item added here
        // has target FROM, so repeat calls are held back by the last-item check in backToHomeSet.
        Boolean homeInPlane =false;
        for (PlaneItem planeItem : planeItemsList) {
            if (  (planeItem.getId() ==1)&&(planeItem.getTypeTarget()== PlaneItem.TypeTarget.TO)  ) { homeInPlane = true;  break; }
        }
        if (!homeInPlane){
            PlaneItem newPlane = new PlaneItem(1L);
            newPlane.setName(text);
            newPlane.setLatitude(coordinates.latitude);
            newPlane.setLongitude(coordinates.longitude);
            newPlane.setFlapsOpen(homePointFpOpen);
            newPlane.setTypeTarget(PlaneItem.TypeTarget.FROM);
            newPlane.setTypePoint(PlaneItem.TypePoint.NORMAL);
            planeItemsList.add(newPlane);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement both interfaces. If the first cast fails, neither listener
            // is assigned; if only the second fails, tabBarListener stays null.
            serialListener = (SerialListener) context;
            tabBarListener = (TabBarListener) context;
        } catch (ClassCastException e) { }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.ADD_PLAN_REQUEST_CODE) {
            if(resultCode == Constants.ADD_PLAN_RESULT_CODE){
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void refreshAdapter(){
        adapter.notifyDataSetChanged();

        // This reads the same application list that planeItemsList refers to, so it decides which
        // of the empty layout and the navigation layout is shown.
        if (MyApplication.getInstance().planeItemsList.isEmpty()){
            layoutNavigateTask.setVisibility(View.GONE);
            emptyPlanesLayout.setVisibility(View.VISIBLE);
        }else{
            layoutNavigateTask.setVisibility(View.VISIBLE);
            emptyPlanesLayout.setVisibility(View.GONE);
        }

        // A stored home waypoint enables the home segment and selects it, otherwise base is
        // selected. Coordinates are rounded the same way as in backToHomeSet. The previous
        // refresh's observer is removed first, so they do not pile up.
        if (homeWaypoint != null) {
            homeWaypoint.removeObservers(this);
        }
        homeWaypoint = waypointViewModel.getHomeWaypoint();
        // The observer is tied to the fragment's own lifecycle, not to the view's. Every
        // stored-waypoint update refreshes homeCoordinate, which is what backToHomeSet uses for
        // position 2.
        homeWaypoint.observe(this, waypoint -> {
            if (null != waypoint) {
                Double h_lat = Double.parseDouble(String.format("%.7f", waypoint.getLatitude()).replace(',', '.'));
                Double h_lon = Double.parseDouble(String.format("%.7f", waypoint.getLongitude()).replace(',', '.'));
                homeCoordinate = new LatLng(h_lat,h_lon);
                segmentHome.setEnabled(true);
                returnAfterGroup.setPosition(2, false);
            } else {
                segmentHome.setEnabled(false);
                returnAfterGroup.setPosition(1, false);
            }
        });

        addBackPoints();

    }


    /**
     * Rebuilds the return leg from scratch. It removes every FROM item and then mirrors the
     * outbound points without the turnaround point, skipping TEMP points. For outbound A, B, C,
     * the reversed copy C, B, A loses C, and B', A' are appended with ids raised by 8000, giving
     * A, B, C, B', A'. backToHomeSet then adds the home or base point at the end.
     */
    public void addBackPoints() {

        // phome is the last id-1 item taken before FROM items are removed.
        List<PlaneItem> home =  planeItemsList.stream().filter(f -> f.getId() ==1).collect(Collectors.toList());
        PlaneItem phome = null;
        if (home != null && !home.isEmpty()){ phome = home.get(home.size()-1); }

        List<PlaneItem> back =  planeItemsList.stream().filter(f -> f.getTypeTarget()== PlaneItem.TypeTarget.FROM).collect(Collectors.toList());
        if (back != null && !back.isEmpty()){

            for(PlaneItem planeItem : planeItemsList) {
                if ( (planeItem.getId() == 1) && (planeItem.getTypeTarget() == PlaneItem.TypeTarget.FROM)){
                    // Keeps the flaps setting the user gave the old home or base point, so that
                    // the one added again by addHomePoint gets the same value.
                    homePointFpOpen = planeItem.getFlapsOpen();
                }
            }

            planeItemsList.removeAll(back);
        }

        ArrayList<PlaneItem> backPoints = new ArrayList<PlaneItem>(planeItemsList);
        Collections.reverse(backPoints);
        if (backPoints.size()>0){
            // After the reverse, index 0 is the last outbound point. Dropping it keeps the boat
            // from being sent to that point twice in a row.
            backPoints.remove(0);
        }

        for (PlaneItem planeItem : backPoints) {
            PlaneItem newPlanes = new PlaneItem(planeItem.getId()+8000L);
            newPlanes.setName(planeItem.getName());
            newPlanes.setLatitude(planeItem.getLatitude());
            newPlanes.setLongitude(planeItem.getLongitude());
            newPlanes.setFlapsOpen(planeItem.getFlapsOpen());
            newPlanes.setTypePoint(planeItem.getTypePoint());
            newPlanes.setTypeMode(planeItem.getTypeMode());
            newPlanes.setTypeTarget(PlaneItem.TypeTarget.FROM);

            if (planeItem.getTypePoint() != PlaneItem.TypePoint.TEMP){
                planeItemsList.add(newPlanes);
            }
        }

        if (phome!=null && phome.getId()!=1){
            planeItemsList.add(phome);
        }
        backToHomeSet();
        // Sets the shared flag and rebinds the list view with a new adapter over the same rebuilt
        // list, replacing the adapter made in initViews.
        MyApplication.getInstance().isBackPointsAdded =true;
        adapter = new PlanListAdapter(this, planeItemsList);
        recyclePoints.setAdapter(adapter);
    }

}
