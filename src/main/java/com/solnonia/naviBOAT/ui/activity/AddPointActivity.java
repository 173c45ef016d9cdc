/*
 * Edits one stored waypoint or creates a new one from a name, icon, group, note and coordinates in
 * decimal or degrees-minutes-seconds form, and shows a QR code of the position. initViews wires
 * every control and then picks a mode from the launching intent. A positive WAYPOINT_ID observes
 * that row and refills the form on each emission; FROM_MAP prefills the form from extras;
 * otherwise the clipboard and the QR scanner can supply coordinates. addWaypoint is the single
 * save path: it inserts while currentPoint is null and updates after that, and the note, group and
 * non-mode-2 plan actions call it first so they work on a stored point. currentPoint, waypointId
 * and waypointNotice are the state shared by the listeners, the observer and the child-activity
 * results.
 */
package com.solnonia.naviBOAT.ui.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solnonia.naviBOAT.MyApplication;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.database.AppDatabase;
import com.solnonia.naviBOAT.database.GroupDao;
import com.solnonia.naviBOAT.database.GroupRepository;
import com.solnonia.naviBOAT.database.WaypointDao;
import com.solnonia.naviBOAT.database.WaypointRepository;
import com.solnonia.naviBOAT.model.Group;
import com.solnonia.naviBOAT.model.PlaneItem;
import com.solnonia.naviBOAT.model.Waypoint;
import com.solnonia.naviBOAT.utils.Constants;
import com.solnonia.naviBOAT.utils.DateUtil;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.ImageSpinner;
import com.solnonia.naviBOAT.utils.LocationUtil;
import com.solnonia.naviBOAT.utils.WaypointsIcons;
import com.solnonia.naviBOAT.viewmodel.GroupViewModel;
import com.solnonia.naviBOAT.viewmodel.GroupViewModelFactory;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModel;
import com.solnonia.naviBOAT.viewmodel.WaypointViewModelFactory;

import com.solnonia.naviBOAT.utils.IonAlert;

import java.util.Date;
import java.util.List;

/**
 * Keeps the form state in fields so the click listeners, the LiveData observer and
 * onActivityResult all see the same point.
 */
public class AddPointActivity extends BaseActivity {

    /**
     * Null while the form describes an unsaved point. addWaypoint inserts while it is null and
     * updates once it is set, and delete, show-on-map and the mode-2 plan action read its id
     * directly.
     */
    private Waypoint currentPoint;

    private EditText edtName;
    private EditText edtLatitudeDD;
    private EditText edtLongitudeDD;
    private EditText edtLatDegrees;
    private EditText edtLatMinutes;
    private EditText edtLatSeconds;
    private EditText edtLonDegrees;
    private EditText edtLonMinutes;
    private EditText edtLonSeconds;

    private Spinner spinnerGroup;
    /**
     * Built over allGroupsList itself, so a spinner position indexes that list directly;
     * addWaypoint and the observer both rely on this.
     */
    private ArrayAdapter<Group> adapterGroup;
    private Spinner spinnerIconWaypoint;
    private SegmentedButtonGroup segmentedFlap;

    /**
     * Replaced together with the adapter on each loadGroupsList call.
     */
    private List<Group> allGroupsList;
    private Button addPlanBtn;
    private Button showOnMap;
    private Button btnAddToGroup;
    private Button copyCoordinates;
    private Button pasteCoordinates;
    private Button deleteWaypoint;

    private LinearLayout ddAreaQrCode;
    private ImageView ddQrCodeImage;
    private ImageView ddQrCodeAddBtn;


    private ClipboardManager myClipboard;
    private ClipData myClip;

    private View layoutCoordinateDD;
    private View layoutCoordinateDMS;
    private View layoutAddRoute;

    private TextView titleAddPoint;
    private TextView showOnMap1;

    private Boolean isSelected = false;

    private TextView waypointDetailsText;

    /**
     * Holds the WAYPOINT_ID extra, which is 0 for a new point. An insert sets it to the generated
     * id so the note editor and the group screen receive that id.
     */
    private long waypointId;
    /**
     * Guards the SET_GROUP assignment in the observer so it runs on the first emission only.
     */
    private Boolean isGroupEdited = false;
    private Global global;

    /**
     * Note text stored with the point on save. The observer and the note editor result both fill
     * it, and it stays empty for a new point.
     */
    private String waypointNotice = "";
    //group view model for add to all group (id=0)
    GroupViewModel groupModel;

    private WaypointViewModel waypointViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_point);
        initViews();
    }

    /**
     * Order matters here: views and the group list are bound before the observer is registered,
     * because onChanged selects a group from allGroupsList and an icon through the icon adapter.
     * App-mode settings are applied last.
     */
    private void initViews() {

        // init viewmodels and workers
        WaypointDao waypointDao = AppDatabase.getInstance(AddPointActivity.this).waypointDao();
        waypointViewModel =
                new WaypointViewModelFactory(WaypointRepository.getInstance(waypointDao)).create(WaypointViewModel.class);

        //group view model for add to all group (id=0)
        try {
            // Creates a group with id 0 if none exists, since addWaypoint falls back to group id 0
            // when no spinner entry is usable. Any failure here is ignored and the screen carries
            // on.
            GroupDao groupDao = AppDatabase.getInstance(context).groupDao();
            groupModel = new GroupViewModelFactory(GroupRepository.getInstance(groupDao)).create(GroupViewModel.class);
            if (!AppDatabase.getInstance(context).groupDao().isGroupExists(0)) {
                Group g = new Group("Wszystkie");
                g.setId(0);
                groupModel.insert(g);
                System.out.println("===== Group 0 Created !");
            }
        } catch (Exception e) {
        }

        // set toolbar for activity
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The navigation icon acts like the back button, and onBackPressed only defers to the base
        // class, so edits that have not been saved are dropped.
        toolbar.setNavigationOnClickListener((v) -> {
            onBackPressed();
        });


        showOnMap = findViewById(R.id.btn_show_on_map);
        showOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Brings an existing MainActivity to the front instead of stacking a new one and
                // passes the point id in SHOW_ON_MAP. The button becomes visible only after the
                // observer has set currentPoint.
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("SHOW_ON_MAP", currentPoint.getId());
                AddPointActivity.this.startActivity(intent);
            }
        });

        // select title textinput on first click.
        edtName = findViewById(R.id.edt_waypoint_name);
        edtName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // there's only needs to be one select when the user clicks it, not every time
                if (!isSelected) {
                    ((EditText) v).selectAll();
                    isSelected = true;
                }
            }
        });

        ddAreaQrCode = findViewById(R.id.layout_coordinate_dd_area_qr);
        ddQrCodeImage = findViewById(R.id.coordinate_dd_qrcode);
        ddQrCodeAddBtn = findViewById(R.id.coordinate_dd_qrcode_add);

        edtLatitudeDD = findViewById(R.id.edt_latitude);
        edtLongitudeDD = findViewById(R.id.edt_longitude);

        edtLatDegrees = findViewById(R.id.edt_latitude_degrees);
        edtLatMinutes = findViewById(R.id.edt_latitude_minutes);
        edtLatSeconds = findViewById(R.id.edt_latitude_seconds);

        edtLonDegrees = findViewById(R.id.edt_longitude_degrees);
        edtLonMinutes = findViewById(R.id.edt_longitude_minutes);
        edtLonSeconds = findViewById(R.id.edt_longitude_seconds);

        titleAddPoint = findViewById(R.id.toolbar_title_add_point);
        layoutCoordinateDD = findViewById(R.id.layout_coordinate_dd);
        layoutCoordinateDMS = findViewById(R.id.layout_coordinate_dms);
        layoutAddRoute = findViewById(R.id.layout_add_route);
        btnAddToGroup = findViewById(R.id.btn_add_to_group);
        copyCoordinates = findViewById(R.id.btn_copy_coordinates);
        pasteCoordinates = findViewById(R.id.btn_paste_coordinates);
        spinnerIconWaypoint = findViewById(R.id.spinner_icon_waypoint);
        waypointDetailsText = findViewById(R.id.txt_waypoint_details);
        spinnerGroup = findViewById(R.id.spinner_group);
        addPlanBtn = findViewById(R.id.btn_add_plan);
        // Must run before the observer below, which iterates allGroupsList.
        loadGroupsList();

        waypointDetailsText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Saves the point first so the note editor gets an id.
                addWaypoint(1, false);
                Intent createNoteIntent = new Intent(AddPointActivity.this, NotePointActivity.class);
                // If the save just above was refused for missing coordinates, waypointId is still
                // 0 and the note editor opens without an id.
                if (waypointId > 0) {
                    createNoteIntent.putExtra("waypoint_id", waypointId);
                }
                // The returned note arrives in onActivityResult, which refreshes the label through
                // getPointNotice.
                startActivityForResult(createNoteIntent, Constants.DETAIL_WP);
            }
        });

        //Spinner Icon of Waypoint
        WaypointsIcons.IntValues[] imageNames = new WaypointsIcons().getWaypointsIcon();
        // Final so the observer and the map branch can turn an icon id into its spinner position
        // with getPosition.
        final ImageSpinner adapter = new ImageSpinner(AddPointActivity.this, imageNames);
        spinnerIconWaypoint.setAdapter(adapter);

        spinnerIconWaypoint.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //default flap position
        segmentedFlap = findViewById(R.id.segmented_flap);
        // Position 2 is the default flap setting, and addPointToPlane copies the current position
        // into the plan item.
        segmentedFlap.setPosition(2, false);
        //Change listener
        segmentedFlap.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
            }
        });

        //Switch between DD and DMS coordinate layouts
        final SegmentedButtonGroup segmentedCoordinate = findViewById(R.id.segmented_coordinate);
        // Position 0 shows the decimal-degree fields. Any other position shows the DMS fields,
        // derived afresh from the current decimal text each time.
        segmentedCoordinate.setOnPositionChangedListener(position -> {
            if (position == 0) {

                layoutCoordinateDD.setVisibility(View.VISIBLE);
                layoutCoordinateDMS.setVisibility(View.GONE);

            } else {

                layoutCoordinateDD.setVisibility(View.GONE);
                layoutCoordinateDMS.setVisibility(View.VISIBLE);

                String latTMP = edtLatitudeDD.getText().toString().trim();
                // Empty decimal text converts as 0.
                double tmpLat = 0;
                if (!TextUtils.isEmpty(latTMP)) tmpLat = Double.parseDouble(latTMP);
                edtLatDegrees.setText(LocationUtil.getDegrees(tmpLat));
                edtLatMinutes.setText(LocationUtil.getMinutes(tmpLat));
                edtLatSeconds.setText(LocationUtil.getSeconds(tmpLat));

                String lonTMP = edtLongitudeDD.getText().toString().trim();
                double tmpLon = 0;
                if (!TextUtils.isEmpty(lonTMP)) tmpLon = Double.parseDouble(lonTMP);
                edtLonDegrees.setText(LocationUtil.getDegrees(tmpLon));
                edtLonMinutes.setText(LocationUtil.getMinutes(tmpLon));
                edtLonSeconds.setText(LocationUtil.getSeconds(tmpLon));
            }

        });


        deleteWaypoint = findViewById(R.id.btn_trash);

        global = new Global(context);

        //Activate Scanner for QR Coordinates parse
        ddQrCodeAddBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The scanned text comes back through onActivityResult with result code
                    // QR_REQUEST_CODE and is parsed there.
                    Intent scannerIntent = new Intent(getApplicationContext(), QrScannerActivity.class);
                    startActivityForResult(scannerIntent, Constants.QR_REQUEST_CODE);
                } catch (Exception ex) {
                    System.out.println("Exception: " + ex);
                }
            }
        });

        // Save closes the screen only on a successful write. A refused save keeps the screen open
        // with a warning.
        findViewById(R.id.btn_save_edit).setOnClickListener(v -> addWaypoint(1, true));
        addPlanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddPointActivity.this.addToPlan();
            }
        });
        // Saves first so a new point gets its generated waypointId before the group screen opens
        // with that id.
        findViewById(R.id.btn_add_to_group).setOnClickListener(v -> {
            addWaypoint(1, false);
            addToGroup();
        });

        findViewById(R.id.btn_copy_coordinates).setOnClickListener(v -> {
            // Joins the pair with '#', the separator the clipboard check for new points splits on,
            // so a copied pair can be pasted into another new point. For example, 54.35 and 18.65
            // become 54.35#18.65.
            String TXT = edtLatitudeDD.getText() + "#" + edtLongitudeDD.getText();
            myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            myClip = ClipData.newPlainText("coordinates", TXT);
            myClipboard.setPrimaryClip(myClip);
            Toast toast = Toast.makeText(context, Html.fromHtml("<font color='#FE7812'><b>Koordynaty zostały skopiowane do schowka</b></font>"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 10);
            toast.show();
        });

        // Reset before the observer is registered so the SET_GROUP assignment can run once on this
        // screen.
        isGroupEdited = false;
        final Intent intent = getIntent();
        // Only a positive id is treated as an existing point; 0 means a new one.
        waypointId = intent.getIntExtra("WAYPOINT_ID", 0);
        // Runs before the observer first emits, so for an existing point the note label is read
        // straight from the database.
        getPointNotice();
        findViewById(R.id.btn_trash).setOnClickListener(v -> {
            IonAlert deleteAlert = new IonAlert(context, IonAlert.WARNING_TYPE);
            deleteAlert.setTitleText("naviPOINT");
            deleteAlert.setContentText("Czy na pewno chcesz usunąć punkt: " + currentPoint.getName());
            deleteAlert.setConfirmText("Tak");
            deleteAlert.setCancelText("Nie");
            deleteAlert.setConfirmClickListener(new IonAlert.ClickListener() {
                @Override
                public void onClick(IonAlert sDialog) {
                    // Id 1 is the id addWaypoint assigns in mode 0. That point goes through remove
                    // and also clears the cached home coordinates, while any other point is
                    // deleted.
                    if (currentPoint.getId() == 1) {
                        //Home
                        waypointViewModel.remove(currentPoint);
                        Global.homeCoordinates = null;
                    } else {
                        waypointViewModel.delete(currentPoint);
                    }
                    // Finishes with RESULT_OK, the same result a closing save uses.
                    AddPointActivity.this.
                            setResult(RESULT_OK);
                    AddPointActivity.this.
                            finish();
                    sDialog.dismiss();
                }
            });
            deleteAlert.setCancelClickListener(new IonAlert.ClickListener() {
                @Override
                public void onClick(IonAlert sDialog) {
                    sDialog.dismiss();
                }
            });
            deleteAlert.show();
        });
        // A positive id means edit mode: delete is visible and the observed row drives the form.
        if (waypointId > 0) {
            deleteWaypoint.setVisibility(View.VISIBLE);
            titleAddPoint.setText("naviPOINT");
            // onChanged runs on each emission of the row. Each run rewrites the name, coordinates
            // and note from the stored values, replacing unsaved edits in those fields.
            waypointViewModel.getWaypoint(waypointId).observe(this, new androidx.lifecycle.Observer<Waypoint>() {
                @Override
                public void onChanged(Waypoint waypoint) {
                    // No stored row for this id: the route, group and map actions are hidden and
                    // the form stays empty.
                    if (waypoint == null) {
                        layoutAddRoute.setVisibility(View.GONE);
                        btnAddToGroup.setVisibility(View.GONE);
                        showOnMap.setVisibility(View.GONE);
                        return;
                    }
                    AddPointActivity.this.currentPoint = waypoint;
                    AddPointActivity.this.edtName.setText(waypoint.getName());
                    edtLatitudeDD.setText(String.valueOf(waypoint.getLatitude()));
                    edtLongitudeDD.setText(String.valueOf(waypoint.getLongitude()));
                    // Kept for saving and for the note editor; the note label is not refreshed
                    // here.
                    waypointNotice = waypoint.getDetails();
                    layoutAddRoute.setVisibility(View.VISIBLE);
                    showOnMap.setVisibility(View.VISIBLE);
                    // Selects the spinner entry whose icon id matches. A null icon id leaves the
                    // current selection unchanged.
                    if (waypoint.getIconId() != null)
                        for (WaypointsIcons.IntValues value : imageNames) {
                            if (value.id == waypoint.getIconId()) {
                                spinnerIconWaypoint.setSelection(adapter.getPosition(value));
                            }
                        }
                    // A group id with no matching active group leaves the spinner where it is, and
                    // a later save stores the id of whatever entry is selected.
                    int gr_id = waypoint.getGroupId();
                    for (Group group : allGroupsList) {
                        // select the spinner entry of the point's group
                        if (group.getId() == gr_id) {
                            spinnerGroup.setSelection(adapterGroup.getPosition(group));
                        }
                    }
                    LatLng someLocation = new LatLng(waypoint.getLatitude(), waypoint.getLongitude());
                    copyCoordinates.setVisibility(View.VISIBLE);
                    // A stored point shows its QR code in place of the scan button.
                    ddQrCodeAddBtn.setVisibility(View.GONE);
                    ddQrCodeImage.setVisibility(View.VISIBLE);
                    qrCoordinatesGenerate(someLocation);
                    // Moves the point into the group named in the intent and saves it. The flag
                    // limits this, and its alert, to the first emission.
                    if (!isGroupEdited && intent.getBooleanExtra("SET_GROUP", false)) {
                        //set to group
                        Integer groupID = intent.getIntExtra("SET_GROUP_ID", 0);
                        String groupName = intent.getStringExtra("SET_GROUP_NAME");
                        currentPoint.setGroupId(groupID);
                        waypointViewModel.update(currentPoint);
                        global.showAlertSuccess("Grupy", "Przypisano do grupy: " + groupName, 2000);
                        isGroupEdited = true;
                    }
                }
            });
        } else {


            // For a new point there is nothing to delete or show on the map yet.
            deleteWaypoint.setVisibility(View.GONE);
            showOnMap.setVisibility(View.GONE);
            if (intent.getBooleanExtra("FROM_MAP", false)) {
                // Type 0 and every other type get different titles, and type 2 also preselects the
                // icon with id 10.
                Integer fromMapTargetType = intent.getIntExtra("POSITION_TARGET_TYPE", 0);
                if (fromMapTargetType == 0) {
                    titleAddPoint.setText("Nowy: naviPOINT");
                } else {
                    titleAddPoint.setText("Nowy: Pozycja łódki");
                }
                if (fromMapTargetType == 2) {
                    //for target type 2 set default point icon
                    for (WaypointsIcons.IntValues value : imageNames) {
                        if (value.id == 10) {
                            spinnerIconWaypoint.setSelection(adapter.getPosition(value));
                        }
                    }
                }
                // Name and coordinates come from the extras. A missing coordinate becomes 0, which
                // addWaypoint later rejects.
                String waypointName = intent.getStringExtra("WAYPOINT_NAME");
                edtName.setText(waypointName);
                double waypointLatitude = intent.getDoubleExtra("WAYPOINT_LATITUDE", 0);
                edtLatitudeDD.setText(String.valueOf(waypointLatitude));
                double waypointLongitude = intent.getDoubleExtra("WAYPOINT_LONGITUDE", 0);
                edtLongitudeDD.setText(String.valueOf(waypointLongitude));
                LatLng someLocation = new LatLng(waypointLatitude, waypointLongitude);
                copyCoordinates.setVisibility(View.VISIBLE);
                ddQrCodeAddBtn.setVisibility(View.GONE);
                ddQrCodeImage.setVisibility(View.VISIBLE);
                qrCoordinatesGenerate(someLocation);
            } else {
                // For manual entry the QR scan button replaces the code image, and copying stays
                // hidden until a point exists.
                titleAddPoint.setText("Nowy: naviPOINT");
                showOnMap.setVisibility(View.GONE);
                ddQrCodeImage.setVisibility(View.GONE);
                ddQrCodeAddBtn.setVisibility(View.VISIBLE);
                copyCoordinates.setVisibility(View.GONE);
                // The primary clip may be null or hold no text. The catch below turns any such
                // failure into empty text.
                ClipData pasteData = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();

                String clipboardData;
                try {
                    clipboardData = pasteData.getItemAt(0).getText().toString();
                } catch (Exception ex) {
                    System.out.println("Exception in getting from clipboard: " + ex);
                    clipboardData = "";
                }
                // Text with exactly one '#' around two numbers enables paste. Any other text hides
                // the paste button, so save parses only numbers.
                String[] coordinatesFromClip = clipboardData.split("#");
                // "54.35#18.65" splits into two numeric parts and enables paste. "54.35" gives one
                // part and "a#b#c" gives three, so both are rejected, and "54.35#x" fails parsing.
                boolean isCoordinatesClip = coordinatesFromClip.length == 2;
                try {
                    for (String part : coordinatesFromClip) Double.parseDouble(part);
                } catch (NumberFormatException ex) {
                    isCoordinatesClip = false;
                }

                if (isCoordinatesClip) {
                    Toast toast = Toast.makeText(context, Html.fromHtml("<font color='#FE7812'><b>Wykryto nowe koordynaty w schowku, możesz je wkleić naciskając pulsującą ikonę bądź wpisać ręcznie w przypadku tworzenia nowego punktu.</b></font>"), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 130);
                    toast.show();
                    // Pulses the paste button between normal size and 1.2x, 310 ms each way, until
                    // a paste ends the animation.
                    ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(pasteCoordinates,
                            PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                            PropertyValuesHolder.ofFloat("scaleY", 1.2f));
                    scaleDown.setDuration(310);
                    scaleDown.setRepeatCount(ObjectAnimator.INFINITE);
                    scaleDown.setRepeatMode(ObjectAnimator.REVERSE);
                    scaleDown.start();
                    pasteCoordinates.setVisibility(View.VISIBLE);
                    pasteCoordinates.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Fills only the DD fields; the user still has to save explicitly.
                            edtLatitudeDD.setText(coordinatesFromClip[0]);
                            edtLongitudeDD.setText(coordinatesFromClip[1]);
                            Toast toast = Toast.makeText(context, Html.fromHtml("<font color='#FE7812'><b>Koordynaty zostały wklejone poprawnie.</b></font>"), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP, 0, 160);
                            toast.show();
                            scaleDown.end();
                            pasteCoordinates.setVisibility(View.GONE);
                        }
                    });
                } else {
                    pasteCoordinates.setVisibility(View.GONE);
                }

            }

        }
        // App mode 1 shows the route section with the add-to-plan label. Mode 2 hides that section
        // with INVISIBLE, which keeps its space, and relabels the button. Other modes keep the
        // layout defaults.
        if (MyApplication.getInstance().getAppMode() == 1) {
            addPlanBtn.setText(getResources().getString(R.string.add_point_add_to_plane));
            layoutAddRoute.setVisibility(View.VISIBLE);
        } else if (MyApplication.getInstance().getAppMode() == 2) {
            layoutAddRoute.setVisibility(View.INVISIBLE);
            addPlanBtn.setText(getResources().getString(R.string.add_point_navigate_to_ponton_mode));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the active groups synchronously and rebuilds the spinner adapter over that same list.
     * It runs from initViews and on every resume, so changes made while another screen was in
     * front are picked up.
     */
    public void loadGroupsList() {
        allGroupsList = AppDatabase.getInstance(context).groupDao().getAllActiveGroupsList();
        adapterGroup = new ArrayAdapter<Group>(context, android.R.layout.simple_spinner_dropdown_item, allGroupsList);
        spinnerGroup.setAdapter(adapterGroup);
    }

    /**
     * Posts the rendering to the main looper so the ImageView is only touched on the main thread.
     * The payload is a geo URI: 54.35 and 18.65 encode as geo:54.35,18.65, which
     * parseAndPassQrCoordinates reads back.
     */
    public void qrCoordinatesGenerate(LatLng ll) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ImageView imageView = findViewById(R.id.coordinate_dd_qrcode);
                QRCodeWriter writer = new QRCodeWriter();
                try {
                    BitMatrix bitMatrix = writer.encode(
                            "geo:" + ll.latitude + "," + ll.longitude,
                            BarcodeFormat.QR_CODE, 300, 300);
                    int width = bitMatrix.getWidth();
                    int height = bitMatrix.getHeight();
                    // Row-major ARGB buffer: the pixel at x=j, y=i lands at index i*width+j. Set
                    // modules take color_view_back and unset ones take colorAccent.
                    int[] pixels = new int[width * height];
                    for (int i = 0; i < height; i++) {
                        int offset = i * width;
                        for (int j = 0; j < width; j++) {
                            pixels[offset + j] = bitMatrix.get(j, i) ? getResources().getColor(R.color.color_view_back) : getResources().getColor(R.color.colorAccent);
                        }
                    }
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                    // Full opacity undoes the faded state left by an earlier encoding failure. The
                    // corners are rounded with a radius of 30.
                    imageView.setAlpha((float) 1.0);
                    imageView.setImageBitmap(getRoundedRectBitmap(bitmap, 30));
                } catch (WriterException e) {
                    System.out.println("Exception in throwing:" + e);
                    // A failed encode fades the previous image to 10% opacity instead of clearing
                    // it.
                    imageView.setAlpha((float) 0.1);
                }
            }
        });
    }


    /**
     * Returns a same-size copy with transparent corners. An opaque rounded rectangle is drawn
     * first, then SRC_IN keeps source pixels only where that shape has alpha. The radius is in
     * pixels on both axes, and the grey paint colour matters only for its alpha.
     */
    public static Bitmap getRoundedRectBitmap(final Bitmap bitmap, final int pixels) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Starts fully transparent so the area outside the rounded shape stays clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);

        canvas.drawRoundRect(rectF, (float) pixels, (float) pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Opens the group screen for waypointId, which is still 0 if the save just before was refused.
     */
    private void addToGroup() {

        Intent intent = new Intent(this, GroupsActivity.class);
        intent.putExtra("WAYPOINT_ID", waypointId);
        startActivity(intent);

    }

    /**
     * In mode 2 the current point is returned as PONTON_TARGET_ID without saving form edits. In
     * other modes the form is saved first, and if a plan already exists the user chooses between
     * replacing it and appending to it.
     */
    private void addToPlan() {
        if (MyApplication.getInstance().getAppMode() == 2) {
            Intent data = new Intent();
            data.putExtra("PONTON_TARGET_ID", currentPoint.getId());
            setResult(Constants.ADD_PLAN_RESULT_CODE, data);
            finish();
        } else {
            addWaypoint(1, false);
            if (MyApplication.getInstance().planeItemsList.size() > 0) {
                IonAlert isPlanAlert = new IonAlert(context, IonAlert.WARNING_TYPE);
                isPlanAlert.setTitleText("Plan");
                isPlanAlert.setContentText("W planie znajdują się już inne punkty, czy usunąć poprzednie i stworzyć nowy plan ?");
                isPlanAlert.setConfirmText("Tak");
                isPlanAlert.setCancelText("Nie");
                isPlanAlert.setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sDialog) {
                        // Confirm replaces the plan: the list is cleared before this point is
                        // added.
                        MyApplication.getInstance().planeItemsList.clear();
                        addPointToPlane();
                        sDialog.dismiss();
                    }
                });
                isPlanAlert.setCancelClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sDialog) {
                        // Cancel keeps the earlier items and appends this point.
                        addPointToPlane();
                        sDialog.dismiss();
                    }
                });
                isPlanAlert.show();
            } else {
                addPointToPlane();
            }
        }
    }

    /**
     * Returns silently when no point exists, for example when the save just before was refused for
     * missing coordinates; the screen then stays open.
     */
    private void addPointToPlane() {

        if (currentPoint == null) {
            return;
        }

        // Writes the point again before copying its fields into the plan item.
        waypointViewModel.update(currentPoint);
        PlaneItem item = new PlaneItem(currentPoint.getId());
        item.setName(currentPoint.getName());
        item.setLatitude(currentPoint.getLatitude());
        item.setLongitude(currentPoint.getLongitude());
        // Stores the flap segment's current position with the item.
        item.setFlapsOpen(segmentedFlap.getPosition());
        // The item joins the app-wide plan list, and the caller is told through ADD_TO_PLANE in
        // the ADD_PLAN_RESULT_CODE result.
        MyApplication.getInstance().planeItemsList.add(item);
        Intent data = new Intent();
        data.putExtra("ADD_TO_PLANE", "1");
        setResult(Constants.ADD_PLAN_RESULT_CODE, data);
        finish();

    }

    /**
     * Uniform over [min, max): Math.random() is below 1, so (10000, 90000) yields 10000 to 89999
     * after truncation.
     */
    private int getRandomNumber(int min, int max) {
        return (int) ((Math.random() * (max - min)) + min);
    }

    /**
     * modeTest 0 forces the name DOM, id 1 and an insert. With any other value (every call in this
     * class passes 1) it inserts while currentPoint is null and updates it otherwise. isClose
     * finishes with RESULT_OK after a successful write.
     */
    private void addWaypoint(int modeTest, boolean isClose) {

        String waypointName = edtName.getText().toString().trim();
        // Generated even when the update path does not use it.
        int waypointID = getRandomNumber(10000, 90000);

        if (modeTest == 0) {
            waypointName = "DOM";
            waypointID = 1;
        }

        // An empty name becomes the no-name label followed by the current date and time in
        // brackets.
        if (TextUtils.isEmpty(waypointName)) {
            waypointName = getResources().getString(R.string.no_name_point) + " [" + DateUtil.toDateTimeString(new Date()) + "]";
        }

        if (TextUtils.isEmpty(waypointName)) {
            waypointName = getResources().getString(R.string.no_name_point) + " [" + DateUtil.toDateTimeString(new Date()) + "]";
        }

        // Empty decimal fields count as 0, which the insert path treats as missing.
        String latDD = edtLatitudeDD.getText().toString().trim();
        double latDDVal = 0;
        if (!TextUtils.isEmpty(latDD)) {
            latDDVal = Double.parseDouble(latDD);
        }
        String lonDD = edtLongitudeDD.getText().toString().trim();
        double lonDDVal = 0;
        if (!TextUtils.isEmpty(lonDD)) {
            lonDDVal = Double.parseDouble(lonDD);
        }

        //Waypoint Icon
        //icon id of the selected spinner entry
        WaypointsIcons.IntValues[] imageNames = new WaypointsIcons().getWaypointsIcon();
        // Indexes a freshly built icon array by spinner position, so it relies on the same order
        // the spinner adapter was built with.
        int icount = imageNames.length;
        int iconId = 0;
        if (icount >= spinnerIconWaypoint.getSelectedItemPosition())
            iconId = imageNames[spinnerIconWaypoint.getSelectedItemPosition()].id;

        // Falls back to group 0 when nothing is selected or the position is past the end of the
        // list.
        int groupId = 0;
        if (spinnerGroup.getSelectedItemPosition() >= 0 && allGroupsList.size() > spinnerGroup.getSelectedItemPosition()) {
            groupId = allGroupsList.get(spinnerGroup.getSelectedItemPosition()).getId();
        }

        System.out.println("Waypoint Icon is: " + iconId);

        // ==========================================================================================
        // =============== This is part where we update or create the point =========================
        // ==========================================================================================

        if (modeTest == 0 || currentPoint == null) {
            // DMS is read only while shown: the map, clipboard and QR paths fill only DD.
            if (layoutCoordinateDMS.getVisibility() == View.VISIBLE) {
            try {
            double latDegrees = Double.parseDouble(edtLatDegrees.getText().toString());
            double latMinutes = Double.parseDouble(edtLatMinutes.getText().toString());
            double latSeconds = Double.parseDouble(edtLatSeconds.getText().toString());

            double lonDegrees = Double.parseDouble(edtLonDegrees.getText().toString());
            double lonMinutes = Double.parseDouble(edtLonMinutes.getText().toString());
            double lonSeconds = Double.parseDouble(edtLonSeconds.getText().toString());

            // Converts DMS to decimal with the sign of the degrees. 54° 21' 0" gives 54 + 21/60 =
            // 54.35, and -18° 39' 0" gives -(18 + 39/60) = -18.65. Zero degrees gives a signum of
            // 0, so the result is 0 whatever the minutes.
            Double latTmp = Math.signum(latDegrees) * (Math.abs(latDegrees) + (latMinutes / 60) + (latSeconds / 3600));
            Double lonTmp = Math.signum(lonDegrees) * (Math.abs(lonDegrees) + (lonMinutes / 60) + (lonSeconds / 3600));

            // A zero result keeps the decimal value read earlier.
            if (latTmp != 0.0) latDDVal = latTmp;
            if (lonTmp != 0.0) lonDDVal = lonTmp;
            } catch (NumberFormatException notANumber) {
                // An empty DMS field counts as coordinates not entered.
                latDDVal = 0;
                lonDDVal = 0;
            }
            }

            // Both coordinates must be non-zero to insert; a 0 in either is reported as missing
            // coordinates.
            if (latDDVal != 0 && lonDDVal != 0) {

                // Double quotes are stripped from the name on insert only; the update path stores
                // the name as typed.
                String finalName = waypointName.replace("\"", "");
                Waypoint waypoint = new Waypoint(finalName);
                waypoint.setId(waypointID);
                waypoint.setGroupId(groupId);
                waypoint.setLatitude(latDDVal);
                waypoint.setLongitude(lonDDVal);
                waypoint.setDetails(waypointNotice);

                waypoint.setIconId(iconId);

                // Keeping the point and its id here makes any later call on this screen take the
                // update path instead of inserting a second point.
                waypointViewModel.insert(waypoint);
                this.currentPoint = waypoint;
                waypointId = waypointID;

                if (isClose) {
                    setResult(RESULT_OK);
                    finish();
                }

            } else {
                // Nothing is saved and the screen stays open, even when isClose was requested.
                IonAlert coordinator = new IonAlert(context, IonAlert.WARNING_TYPE);
                coordinator.setTitleText("Plan");
                coordinator.setContentText("Nie podałeś koordynatów !");
                coordinator.setConfirmText("Zamknij");
                coordinator.setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sDialog) {
                        sDialog.dismiss();
                    }
                });
                coordinator.show();
            }

        } else {
            // The update path reads only the DD fields, so DMS edits are not applied here, and
            // every form value overwrites the stored point.
            currentPoint.setName(waypointName);
            currentPoint.setGroupId(groupId);
            currentPoint.setLatitude(latDDVal);
            currentPoint.setLongitude(lonDDVal);
            currentPoint.setDetails(waypointNotice);

            currentPoint.setIconId(iconId);

            waypointViewModel.update(currentPoint);
            if (isClose) {
                setResult(RESULT_OK);
                finish();
            }
        }

    }


    private void getPointNotice() {

        // Existing points read their note from the database until loaded, then the in-memory note. A
        // null note leaves the label unchanged, and "null" or empty text shows the add-note
        // prompt.
        String note = waypointNotice;
        if (waypointId > 0 && currentPoint == null) {
            note = AppDatabase.getInstance(context).waypointDao().getWaypointDetail(waypointId);
        }
        // White is the colour for the add-note prompt; an existing note switches the label to
        // orange below.
        waypointDetailsText.setTextColor(Color.parseColor("#FFFFFF"));
        if (note != null) {
            if (note.equals("null") || note.equals("")) {
                note = "Dodaj notatkę";
            } else {
                note = getResources().getString(R.string.general_point_notice) + ": " + note;
                waypointDetailsText.setTextColor(Color.parseColor("#ff7800"));
            }
            String pointDetails = new String(note);
            SpannableString detailSS = new SpannableString(pointDetails);
            detailSS.setSpan(new UnderlineSpan(), 0, pointDetails.length(), 0);
            waypointDetailsText.setText(detailSS);
        }
    }

    /**
     * Takes the text after the last colon and splits it on commas, so geo:54.35,18.65 yields 54.35
     * and 18.65, and text with no colon is parsed whole. Both numbers are parsed before any field
     * changes, so a bad scan leaves the form untouched and shows a warning. Null input, a missing
     * comma and a non-number all land in the catch.
     */
    private void parseAndPassQrCoordinates(String coordinates) {
        try {
            int coordinateStartIndex = coordinates.lastIndexOf(":");
            String coordinatesOnly = coordinates.substring(coordinateStartIndex + 1);
            String[] coordinatesArray = coordinatesOnly.split(",");
            String resultLat = coordinatesArray[0];
            String resultLng = coordinatesArray[1];
            double resultLatDouble = Double.parseDouble(resultLat);
            double resultLngDouble = Double.parseDouble(resultLng);
            edtLatitudeDD.setText(resultLat);
            edtLongitudeDD.setText(resultLng);
            LatLng someLocation = new LatLng(resultLatDouble, resultLngDouble);
            // A successful scan swaps the scan button for a QR code of the position just read.
            ddQrCodeAddBtn.setVisibility(View.GONE);
            ddQrCodeImage.setVisibility(View.VISIBLE);
            qrCoordinatesGenerate(someLocation);

        } catch (Exception ex) {
            global.showAlertWarn("naviPOINT", "Napotkano problem przy odczycie QR. Spróbuj ponownie !");
            System.out.println("Exception in parse QR Coordinates: " + ex);
        }
    }

    @Override
    protected void onResume() {
        // Reloads the groups each time the screen comes to the front, including right after
        // onCreate.
        super.onResume();
        loadGroupsList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Constants.DETAIL_WP) {
            // The note is held here and written with the point on the next save.
            waypointNotice = intent.getStringExtra("WAYPOINT_NOTICE");
            getPointNotice();
        }
        if (resultCode == Constants.QR_REQUEST_CODE) {
            parseAndPassQrCoordinates(intent.getStringExtra("QR_COORDINATES"));
        }
    }

}
