package com.solnonia.naviBOAT.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.solnonia.naviBOAT.MyApplication;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.interfaces.ConnectionStatus;
import com.solnonia.naviBOAT.interfaces.SubscriptionListener;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.utils.AddQuickPoint;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.IonAlert;
import com.solnonia.naviBOAT.utils.PermissionUtils;
import java.util.ArrayList;

public class MapsFragment extends Fragment implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMapClickListener, ConnectionStatus, SubscriptionListener {

    //Map custom marker for target points and measurement
    private ImageView targetPointImage, interPointImage;
    private Context context;

    private ImageView mapLocationButton;
    //Google maps
    private GoogleMap googleMap;
    private LatLng lastCoordinatesFromGps;
    private Polyline polylineMeasurement;
    private Circle mapCircle;

    //flap control button
    private Integer flapNumSet, flapClosingSet, releaseBaitSet;
    private SeekBar seekBarFlap, seekBarFlap1, seekBarFlap2;
    private Button releaseBaitBtn, flapClosingBtn, btnJoyShow, btnJoyHide, muteBtn;

    private SharedPreferences baseSettings;
    private LinearLayout layoutFlap, sideMenuHome, rasterHowToLayout;
    private ConstraintLayout rightSideJoystick, targetPointToolsLayout, joystickClickableArea;
    private ImageView btnLight2, btnSonar, measurePointsLock, backToBaseButton;
    private TextView txtDistance, toolbarTitle;
    private Boolean isMeasurementPointsEnabled = false;
    private Boolean measurementPointsLocked = false;

    //RASTER MODE
    private Boolean isRasterModeEnabled = false;
    /**
     * Starts at 1 and is reset to 1 when raster mode ends.
     */
    private Integer rasterMarkerNumBasePoint = 1;
    private ArrayList<LatLng> rasterPolylinesList = new ArrayList<LatLng>();

    private Boolean arenaMode = false;
    private Boolean pontonMode = false;
    private Integer distanceToPointInPonton;
    private ViewGroup layoutJoystick, layoutPonton;
    private Boolean isJoyShown = false;
    private Boolean demoMode = false;
    private IonAlert alertLocationPermissionDenied;
    private LatLng actualLocationFromGPSDevice;
    Global global;
    private float lastHeadingFromPong = 0;
    private double bearingToTargetInPontonMode = 0;
    private Boolean autoPilotIsRunning = false;
    private Double actualSonarDepth = 0.0;
    private Boolean disconnectNotify = false;
    private Toolbar toolbar;

    @Override
    public void onStatusChange(final Status status) {
        try {
            if (!global.isTablet()) {
                return;
            }
        } catch (Exception ex) {

        }
        try {
            // Status changes are applied on the UI thread. If the fragment is detached,
            // getActivity() is null and the catch drops the update.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (status == Status.txBleDisabled) {
                        toolbar.setVisibility(View.VISIBLE);
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_disconnected);
                        toolbarTitle.setText(R.string.status_warning_ble_disabled);
                        // Every status posts its own delayed reset, and none is cancelled. For
                        // example, if pendingTx (15 s) is followed by rxConnected (5 s), both
                        // resets still fire, at their own times.
                        changeToNormalStatus(8000);
                        disconnectNotify = true;
                    }
                    if (status == Status.pendingTx) {
                        toolbar.setVisibility(View.VISIBLE);
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_pending);
                        toolbarTitle.setText(R.string.connecting_to_tx);
                        changeToNormalStatus(15000);
                        for (int i = 0; i < toolbar.getChildCount(); i++) {
                            toolbar.getChildAt(i).startAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.pulse));
                        }
                    }
                    if (status == Status.txConnected) {
                        toolbar.setVisibility(View.VISIBLE);
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_pending);
                        toolbarTitle.setText(R.string.connecting_to_rx);
                        changeToNormalStatus(15000);
                        for (int i = 0; i < toolbar.getChildCount(); i++) {
                            toolbar.getChildAt(i).startAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.pulse));
                        }
                        disconnectNotify = false;
                    }
                    if (status == Status.rxConnected) {
                        toolbar.setVisibility(View.VISIBLE);
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_connected);
                        toolbarTitle.setText(R.string.connected_with_rx);
                        changeToNormalStatus(5000);
                        disconnectNotify = false;
                    }
                    // disconnectNotify lets only the first disconnect banner show. Later rx/tx
                    // disconnects stay silent until txConnected or rxConnected clears the flag.
                    // txBleDisabled also sets it, so its warning is not replaced by a disconnect
                    // message.
                    if (status == Status.rxDisconnected && !disconnectNotify) {
                        toolbar.setVisibility(View.VISIBLE);
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_disconnected);
                        toolbarTitle.setText(R.string.disconnected_from_boat);
                        changeToNormalStatus(5000);
                        disconnectNotify = true;
                    }
                    if (status == Status.txDisconnected && !disconnectNotify) {
                        toolbar.setVisibility(View.VISIBLE);
                        toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_disconnected);
                        toolbarTitle.setText(R.string.disconnected_from_transmitter);
                        changeToNormalStatus(5000);
                        disconnectNotify = true;
                    }
                }
            });

        } catch (Exception e) {

        }


    }

    private void zoomToLocation() {
        // A latitude of exactly 0 is treated as no fix. In ponton or arena mode the camera follows
        // the device and turns to the bearing toward the target. It zooms in to 25 when
        // distanceToPointInPonton is under 20, and otherwise uses 17.
        if(actualLocationFromGPSDevice != null && actualLocationFromGPSDevice.latitude != 0 && (pontonMode || arenaMode)) {
            float zoom = 17f;
            if (distanceToPointInPonton != null) {
                if (distanceToPointInPonton < 20) {
                    zoom = 25f;
                }
            }
            if (googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(actualLocationFromGPSDevice)
                        .bearing((float) bearingToTargetInPontonMode)
                        .zoom(zoom)
                        .build()));
            }
            mapLocationButton.setVisibility(View.INVISIBLE);
            return;
        }
        if (googleMap != null) {
            float bearing = googleMap.getCameraPosition().bearing;
            // A heading of 0 means none has been received. The boat heading replaces the current
            // camera bearing only while the autopilot is off.
            if (lastHeadingFromPong != 0) {
                if(!autoPilotIsRunning) {
                    bearing = lastHeadingFromPong;
                }
            }
            // GPS coordinates take priority over Global.actCoordinates. The location button is
            // hidden only when the GPS coordinates are used.
            if (lastCoordinatesFromGps != null) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(lastCoordinatesFromGps)
                        .zoom(18f)
                        .bearing(bearing)
                        .build()));
                mapLocationButton.setVisibility(View.INVISIBLE);
            } else if (Global.actCoordinates != null) {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(Global.actCoordinates)
                        .zoom(18f)
                        .bearing(bearing)
                        .build()));
            }
        }else{
            // Without a map, a warning is shown, except in demo mode.
            if(!demoMode) {
                global.showAlertWarn("Lokalizacja",getResources().getString(R.string.maps_gps_location));
            }
        }
    }

    private void setMeasurementPointsLock(Boolean enabled) {
        if (enabled) {
            measurementPointsLocked = true;
            measurePointsLock.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_lock_close, getContext().getTheme()));
        } else {
            measurementPointsLocked = false;
            measurePointsLock.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_lock_open, getContext().getTheme()));
        }
    }

    private void closePointers() {
        interPointImage.setVisibility(View.INVISIBLE);
        targetPointImage.setVisibility(View.INVISIBLE);
        targetPointToolsLayout.setVisibility(View.INVISIBLE);
        txtDistance.setVisibility(View.INVISIBLE);
        enableMeasurementPoints(false);
    }

    /**
     * Enabling always starts with the points unlocked. Disabling removes the line and circle from
     * the map, but the fields keep their references.
     */
    private void enableMeasurementPoints(Boolean enabled) {
        if (enabled) {
            isMeasurementPointsEnabled = true;
            getMeasureToTargetPoint();
            setMeasurementPointsLock(false);
            measurePointsLock.setVisibility(View.VISIBLE);
        } else {
            isMeasurementPointsEnabled = false;
            measurePointsLock.setVisibility(View.INVISIBLE);
            if (polylineMeasurement != null) {
                polylineMeasurement.remove();
            }
            if (mapCircle != null) {
                mapCircle.remove();
            }
        }
    }


    /**
     * Whatever the app mode, the method finishes with the joystick hidden and the show button and
     * clickable area visible.
     */
    private void hideJoystick(Boolean animation) {
        isJoyShown = false;
        if (MyApplication.getInstance().getAppMode() == 2) {
            joystickClickableArea.setVisibility(View.VISIBLE);
            if (!animation) {
                rightSideJoystick.setVisibility(View.VISIBLE);
            }
            joystickClickableArea.setVisibility(View.VISIBLE);
            btnJoyHide.setVisibility(View.INVISIBLE);
            layoutJoystick.setVisibility(View.INVISIBLE);
            muteBtn.setVisibility(View.INVISIBLE);
            btnJoyShow.setVisibility(View.VISIBLE);
            rightSideJoystick.setVisibility(View.INVISIBLE);
        } else {
            joystickClickableArea.setVisibility(View.VISIBLE);
            if (!animation) {
                rightSideJoystick.setVisibility(View.VISIBLE);
            }
            btnJoyHide.setVisibility(View.INVISIBLE);
            layoutJoystick.setVisibility(View.INVISIBLE);
            muteBtn.setVisibility(View.INVISIBLE);
            btnJoyShow.setVisibility(View.VISIBLE);
            rightSideJoystick.setVisibility(View.INVISIBLE);
        }
    }

    private void showJoystick() {
        isJoyShown = true;
        // Ponton mode swaps in the ponton control layout in place of the joystick layout.
        if (!pontonMode) {
            layoutPonton.setVisibility(View.GONE);
            layoutJoystick.setVisibility(View.VISIBLE);
        } else {
            layoutJoystick.setVisibility(View.GONE);
            layoutPonton.setVisibility(View.VISIBLE);
        }
        muteBtn.setVisibility(View.VISIBLE);
        btnJoyShow.setVisibility(View.INVISIBLE);
        joystickClickableArea.setVisibility(View.INVISIBLE);
        btnJoyHide.setVisibility(View.VISIBLE);
        sideMenuHome.setVisibility(View.INVISIBLE);
        backToBaseButton.setImageResource(R.drawable.menu_home_grey);
        targetPointImage.setVisibility(View.INVISIBLE);
        targetPointToolsLayout.setVisibility(View.INVISIBLE);
        interPointImage.setVisibility(View.INVISIBLE);
        rightSideJoystick.setVisibility(View.VISIBLE);
        layoutJoystick.setVisibility(View.VISIBLE);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) rightSideJoystick.getLayoutParams();
        if (!global.isTablet()) {
            lp.matchConstraintPercentWidth = 0.6f;
            lp.matchConstraintPercentHeight = 0.6f;
        }
        // "h,1:1.0" makes the height follow the width, which keeps the joystick square. On phones
        // it is capped at 60% of the parent.
        lp.dimensionRatio = "h,1:1.0";
        rightSideJoystick.setLayoutParams(lp);
        rightSideJoystick.setAlpha(0.9f);
    }

    /**
     * context must be an Activity for this cast. The toast layout is inflated into the activity's
     * toast_container.
     */
    private void rasterModeEnabled(Boolean rasterMode) {
        if (rasterMode) {
            isRasterModeEnabled = true;
            txtDistance.setVisibility(View.GONE);
            getLayoutInflater().inflate(R.layout.custom_toast, (ViewGroup) ((Activity) context).findViewById(R.id.toast_container));
            rasterHowToLayout.setVisibility(View.VISIBLE);
        } else {
            isRasterModeEnabled = false;
            // Turning raster mode off resets the base-point counter to its starting value of 1 and
            // clears the collected points.
            rasterMarkerNumBasePoint = 1;
            rasterPolylinesList.clear();
            rasterHowToLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after the delay whatever status arrived in between, so it resets the title and
     * background. On tablets it also hides the toolbar again.
     */
    private void changeToNormalStatus(int time) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar.setBackgroundResource(R.color.color_toolbar);
                toolbarTitle.setText("Sterowanie");
                if (global.isTablet()) {
                    toolbar.setVisibility(View.GONE);
                }
            }
        }, time);
    }

    private void changeToDisconnectStatus(int time) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check is made when the delay expires, not when it is posted, so a
                // transmitter that connects in the meantime suppresses the warning.
                if (MainActivity.txconnected == MainActivity.TxConnected.True) {
                    return;
                }
                toolbar.setBackgroundResource(R.drawable.bg_gradient_conn_disconnected);
                toolbarTitle.setText("Włącz nadajnik !");
            }
        }, time);
    }

    public static int getScreenWidth(Activity mActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = mActivity.getWindowManager().getCurrentWindowMetrics();
            // Gets all system bar insets including status and navigation bars
            final WindowInsets windowInsets = metrics.getWindowInsets();
            // Insets are taken ignoring visibility, so bars that are currently hidden are still
            // subtracted. For example, a 1080x2400 window with 63 top and 126 bottom insets gives
            // a height of 2211.
            Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

            int insetsWidth = insets.right + insets.left;
            int insetsHeight = insets.top + insets.bottom;

            // Legacy size that Display#getSize reports
            final Rect bounds = metrics.getBounds();
            final Size legacySize = new Size(bounds.width() - insetsWidth, bounds.height() - insetsHeight);

            return legacySize.getWidth();
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.widthPixels;
        }
    }

    public static int getScreenHeight(Activity mActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = mActivity.getWindowManager().getCurrentWindowMetrics();
            // Gets all system bar insets including status and navigation bars
            final WindowInsets windowInsets = metrics.getWindowInsets();
            Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

            int insetsWidth = insets.right + insets.left;
            int insetsHeight = insets.top + insets.bottom;

            // Legacy size that Display#getSize reports
            final Rect bounds = metrics.getBounds();
            final Size legacySize = new Size(bounds.width() - insetsWidth, bounds.height() - insetsHeight);
            return legacySize.getHeight();
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.heightPixels;
        }
    }

    /**
     * Initial great-circle bearing from the first point to the second, in [0, 360) with 0 at north
     * and growing clockwise. Worked values: (0,0) to (1,0) gives 0, (0,0) to (0,1) gives 90, and
     * (0,0) to (0,-1) gives -90 from atan2, which the wrap below turns into 270.
     */
    public static double angleFromCoordinate(double lat1, double long1, double lat2,
                                             double long2) {

        long1 = degreeToRadians(long1);
        long2 = degreeToRadians(long2);
        lat1 = degreeToRadians(lat1);
        lat2 = degreeToRadians(lat2);

        double dLon = (long2 - long1);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        double brng = Math.atan2(y, x);

        brng = radiansToDegree(brng);

        if(brng<0)
            brng+=360.0;

        return brng;
    }

    /**
     * Unlike angleFromCoordinate, nothing is converted here, so all four arguments must already be
     * in radians, because Math.sin and Math.cos take radians. The result is mirrored to count
     * counter-clockwise: a normalized bearing of 90 comes back as 270, and a bearing of 0 comes
     * back as 360 rather than 0.
     */
    private double angleFromCoordinate_2(double lat1, double long1, double lat2,
                                         double long2) {

        double dLon = (long2 - long1);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2)
                * Math.cos(dLon);

        double brng = Math.atan2(y, x);

        brng = Math.toDegrees(brng);
        // Maps the atan2 range (-180, 180] onto [0, 360), e.g. -90 becomes 270.
        brng = (brng + 360) % 360;
        brng = 360 - brng;

        return brng;
    }

    /**
     * The first 11 characters are dropped, and the rest is read as comma-separated fields. Field 0
     * is ignored, field 1 drives the F1 icon and field 2 drives the sonar icon. Only the exact
     * text "1" counts as on. A short string, fewer than three fields or null input ends in the
     * catch, which leaves both icons as they were.
     */
    private void controlSwitchSet(String values) {
        try {
            String ab = values.substring(11);
            String[] subValues = ab.split(",");
            String f1Get = subValues[1];
            String sonarGet = subValues[2];
            //control f1 button
            if (f1Get.equals("1")) {
                btnLight2.setImageResource(R.drawable.ic_f1_on);
            } else {
                btnLight2.setImageResource(R.drawable.ic_f1);
            }
            if (sonarGet.equals("1")) {
                btnSonar.setImageResource(R.drawable.ic_sonar_btn_on);
            } else {
                btnSonar.setImageResource(R.drawable.ic_sonar_btn);
            }

        } catch (Exception e) {
            Log.e("controlSwitch", "Error in parsing: " + e);
        }
    }

    private void setSettingsValues(final Boolean firstBoot) {
        // On the first pass on a phone, the flap panel is hidden and the preferences are never
        // read. Stored values other than 0 or 1 leave the current visibility unchanged.
        if (firstBoot) {
            //do not show slider,button on phones.
            if (!global.isTablet()) {
                layoutFlap.setVisibility(View.GONE);
                return;
            } else {
                layoutFlap.setVisibility(View.VISIBLE);
            }
        }
        //Flap gradient slider
        flapNumSet = baseSettings.getInt("flaps_num", 0);
        // flaps_num 0 shows one combined slider, and 1 shows two separate sliders.
        if (flapNumSet == 0) {
            seekBarFlap.setVisibility(View.VISIBLE);
            seekBarFlap1.setVisibility(View.GONE);
            seekBarFlap2.setVisibility(View.GONE);
        } else if (flapNumSet == 1) {
            seekBarFlap.setVisibility(View.GONE);
            seekBarFlap1.setVisibility(View.VISIBLE);
            seekBarFlap2.setVisibility(View.VISIBLE);
        }
        //to close flaps
        flapClosingSet = baseSettings.getInt("flaps_closing", 0);
        if (flapClosingSet == 0) {
            flapClosingBtn.setVisibility(View.GONE);
        } else if (flapClosingSet == 1) {
            flapClosingBtn.setVisibility(View.VISIBLE);
        }
        //release bait button
        releaseBaitSet = baseSettings.getInt("release_bait", 0);
        if (releaseBaitSet == 0) {
            releaseBaitBtn.setVisibility(View.GONE);
        } else if (releaseBaitSet == 1) {
            releaseBaitBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a value in [min, max), because the cast truncates. For example, (10000, 90000)
     * yields 10000 to 89999.
     */
    private int getRandomNumber(int min, int max) {
        return (int) ((Math.random() * (max - min)) + min);
    }

    private void saveFastPointInPontonMode() {
        // Requires actualLocationFromGPSDevice to be non-null. Both coordinates must be non-zero
        // before a point can be saved. Ponton points are stored with depth 0.
        if (actualLocationFromGPSDevice.latitude != 0 && actualLocationFromGPSDevice.longitude != 0) {
            AddQuickPoint addQuickPoint = new AddQuickPoint(getContext(),
                    getResources().getString(R.string.quick_navi_txt_point) + " ( " + getResources().getString(R.string.rib_txt) + " )",
                    0.00f,
                    actualLocationFromGPSDevice.latitude,
                    actualLocationFromGPSDevice.longitude,
                    new AddQuickPoint.DialogListener() {
                        @Override
                        public void ready(boolean success) {
                            IonAlert iAlert = new IonAlert(getContext(), 2);
                            iAlert.setTitleText("GPS");
                            iAlert.setContentText(getString(R.string.general_save_quick_navipoint));
                            iAlert.show();
                        }

                        @Override
                        public void cancelled() {

                        }
                    });
            addQuickPoint.show();
        } else {
            new IonAlert(getContext(), 3).setTitleText("Uwaga !").setContentText("W tej chwili nie ma sygnału GPS." +
                    "Poczekaj na pierwszą lokalizację GPS.").setConfirmText("Zamknij")
                    .show();
        }
    }

    private void saveFastPoint() {
        // A boat connection and a known position are both required before the dialog opens.
        if (MainActivity.rxconnected == MainActivity.RxConnected.False) {
            new IonAlert(getContext(), 3).setTitleText("Uwaga !").setContentText("Aby wykonać tą czynność wymagane jest połączenie z łódką !").setConfirmText("Zamknij")
                    .show();
            return;
        }
        if (Global.actCoordinates == null) {
            global.showAlertWarn("GPS", "Brak zasięgu GPS !!!");
            return;
        }
        int idPoint = getRandomNumber(10000, 90000);
        String formatedSonarDepth;
        if (actualSonarDepth == 0) {
            formatedSonarDepth = "0.00";
        } else {
            formatedSonarDepth = String.valueOf(actualSonarDepth);
        }
        // The sonar depth is passed as a float, and 0.0 when there is no reading.
        AddQuickPoint addQuickPoint = new AddQuickPoint(getContext(),
                getResources().getString(R.string.quick_navi_txt),
                actualSonarDepth.floatValue(),
                Global.actCoordinates.latitude,
                Global.actCoordinates.longitude,
                new AddQuickPoint.DialogListener() {
                    @Override
                    public void ready(boolean success) {
                        IonAlert iAlert = new IonAlert(getContext(), 2);
                        iAlert.setTitleText("GPS");
                        iAlert.setContentText(getString(R.string.general_save_quick_navipoint));
                        iAlert.show();
                    }

                    @Override
                    public void cancelled() {

                    }
                });
        addQuickPoint.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request code 0 is the location request. The map UI is set up before location updates
        // start, and the denial alert is closed only once fine location is granted.
        if (requestCode == 0) {
            boolean permissionFine = PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionFine) {
                setGoogleMapsUi();
                initLocationRequest();
                requestLocationUpdates();
                if (alertLocationPermissionDenied != null) {
                    alertLocationPermissionDenied.dismiss();
                }
            }
        }
    }
}
