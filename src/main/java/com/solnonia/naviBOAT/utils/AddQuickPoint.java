/*
 * Shows a dialog that saves one waypoint at coordinates given by the caller. The constructor only
 * stores the inputs; onCreate builds the views, a waypoint view model backed by the app database,
 * and a waypoint whose name starts as the caller's prefix plus a bracketed timestamp. The
 * direction segments fill or clear the side field. Add builds the final name from the depth, side
 * and name fields, gives the waypoint a random id and group 0, inserts it, and reports success to
 * the listener. Cancel reports cancellation, and both buttons then dismiss the dialog.
 */
package com.solnonia.naviBOAT.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.database.WaypointDao;
import com.solnonia.naviBOAT.database.WaypointRepository;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModel;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModelFactory;

import java.util.Date;

public class AddQuickPoint extends Dialog {

    private WaypointDao waypointDao;
    private WaypointViewModel waypointViewModel;
    /**
     * Created in onCreate with the given coordinates; its name, id and group are set only when Add
     * is pressed.
     */
    private Waypoint waypoint;
    /**
     * onCreate appends a trailing space to this value before using it as the name prefix.
     */
    private String initWaypointName;

    public interface DialogListener {
        void ready(boolean success);
        void cancelled();
    }

    private DialogListener mReadyListener;
    private EditText dialogWaypointDepth;
    private EditText dialogWaypointSide;
    private EditText dialogWaypointName;
    private Button dialogAdd;
    private Button dialogCancel;
    private SegmentedButtonGroup dialogPointDirectionSegmentedGroup;

    private Double latitude;
    private Double longitude;
    /**
     * Zero hides the depth field, so that no depth text enters the name.
     */
    private Float depth;

    /**
     * Only stores the arguments; views, database access and the waypoint are all set up later in
     * onCreate.
     */
    public AddQuickPoint(Context context, String initWaypointName, Float depth, Double latitude, Double longitude, DialogListener readyListener) {
        super(context);
        this.mReadyListener = readyListener;
        this.depth = depth;
        this.latitude = latitude;
        this.longitude = longitude;
        this.initWaypointName = initWaypointName;
    }

    /**
     * Math.random() is in [0, 1), so the result is in [min, max - 1]; for (10000, 90000) that is
     * 10000 to 89999.
     */
    private int getRandomNumber(int min,int max) {
        return (int) ((Math.random()*(max-min))+min);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_quick_point_dialog);

        dialogWaypointDepth = findViewById(R.id.dialog_add_quick_point_depth_txt);
        dialogWaypointSide = findViewById(R.id.dialog_add_quick_point_side_txt);
        dialogWaypointName = findViewById(R.id.dialog_depth_addpoint_waypoint_name);

        dialogAdd = findViewById(R.id.dialog_add);
        dialogCancel = findViewById(R.id.dialog_cancel);

        dialogPointDirectionSegmentedGroup = findViewById(R.id.dialog_point_direction_segmented);

        waypointDao = AppDatabase.getInstance(getContext()).waypointDao();

        WaypointRepository repository = WaypointRepository.getInstance(waypointDao);

        // The factory's create is called directly, so this view model belongs to this dialog
        // instance and is not kept in a ViewModelStore.
        waypointViewModel = new WaypointViewModelFactory(repository).create(WaypointViewModel.class);

        // Non-zero depths are shown with one decimal in the default locale, followed by "m."; for
        // example, 3.46 becomes "3.5m.".
        if (depth != 0) {
            String d = String.format("%.1f", depth);
            dialogWaypointDepth.setText(d + "m." );
            dialogWaypointDepth.setVisibility(View.VISIBLE);
        } else {
            dialogWaypointDepth.setVisibility(View.GONE);
        }

        // The space separates the prefix from the timestamp, so "Reef" gives a name like "Reef
        // [<timestamp>]".
        initWaypointName = initWaypointName + " ";

        waypoint = new Waypoint(initWaypointName + "["
                + DateUtil.toDateTimeString(new Date())
                + "]");
        waypoint.setLatitude(latitude);
        waypoint.setLongitude(longitude);

        dialogWaypointName.setText(waypoint.getName());

        // The side text chosen here is read again when Add builds the name.
        dialogPointDirectionSegmentedGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                // Position 0 hides and empties the side field. Positions 1 to 3 fill it with the left, centre
                // or right label.
                if (position == 0 ) {
                    dialogWaypointSide.setVisibility(View.GONE);
                    dialogWaypointSide.setText("");
                } else if (position == 1) {
                    dialogWaypointSide.setVisibility(View.VISIBLE);
                    dialogWaypointSide.setText(getContext().getResources().getString(R.string.chart_depth_pos_left));
                } else if (position == 2) {
                    dialogWaypointSide.setVisibility(View.VISIBLE);
                    dialogWaypointSide.setText(getContext().getResources().getString(R.string.chart_depth_pos_center));
                } else if (position == 3) {
                    dialogWaypointSide.setVisibility(View.VISIBLE);
                    dialogWaypointSide.setText(getContext().getResources().getString(R.string.chart_depth_pos_right));
                }
            }
        });

        dialogAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The name is built in the order depth, side, name field, with a space before the
                // side and name parts. For example, "3.5m.", the left label and "Reef [t]" give
                // "3.5m. <left> Reef [t]". An empty depth field leaves a leading space.
                String wpName = "";

                if (!dialogWaypointDepth.getText().toString().equals("")) {
                    wpName = wpName + dialogWaypointDepth.getText().toString();
                }

                if (!dialogWaypointSide.getText().toString().equals("")) {
                    wpName = wpName + " " + dialogWaypointSide.getText().toString();
                }

                if (!dialogWaypointName.getText().toString().equals("")) {
                    wpName = wpName + " " + dialogWaypointName.getText().toString();
                }

                // Runs only when all three fields are empty; the name then becomes "
                // [<timestamp>]".
                if (wpName.equals("")) {
                    wpName = wpName + " [" + DateUtil.toDateTimeString(new Date()) + "]";
                }

                // A new random id in 10000 to 89999 replaces any earlier id on each click.
                Integer id = getRandomNumber(10000, 90000);

                waypoint.setName(wpName);
                waypoint.setId(id);
                waypoint.setGroupId(0);

                waypointViewModel.insert(waypoint);

                // The listener is told only after the insert has been handed to the view model.
                mReadyListener.ready(true);
                dismiss();
            }
        });

        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is inserted on this path; the listener only hears of the cancellation.
                mReadyListener.cancelled();
                dismiss();
            }
        });

    }
}
