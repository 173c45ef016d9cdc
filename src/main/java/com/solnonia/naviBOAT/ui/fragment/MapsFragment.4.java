package com.solnonia.naviBOAT.ui.fragment;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.MapView;
import com.mapbox.maps.Style;
import com.solnonia.naviBOAT.MyApplication;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.SubscriptionManager;
import com.solnonia.naviBOAT.interfaces.ConnectionStatus;
import com.solnonia.naviBOAT.interfaces.ControlListener;
import com.solnonia.naviBOAT.interfaces.SubscriptionListener;
import com.solnonia.naviBOAT.interfaces.TabBarListener;
import com.solnonia.naviBOAT.ui.activity.BluetoothActivity;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.ui.view.ChartDepth;
import com.solnonia.naviBOAT.ui.view.JoyStick;
import com.solnonia.naviBOAT.ui.view.SonarDepth;
import com.solnonia.naviBOAT.utils.Compass;
import com.solnonia.naviBOAT.utils.GeoJsonPoints;
import com.solnonia.naviBOAT.utils.Global;
import com.solnonia.naviBOAT.utils.IonAlert;
import com.tapadoo.alerter.Alerter;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosts a Google map and a Mapbox view and switches between normal mode (app mode 1) and pontoon
 * mode (app mode 2). It also handles the joystick lock and its repeating alert.
 */
public class MapsFragment extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMapClickListener,
        ConnectionStatus,
        SubscriptionListener {

    private GoogleMap googleMap;
    private SharedPreferences pontoonSubPref;

    private ConstraintLayout mapLayout;
    private LinearLayout mapViewModeView;


    private ViewGroup layoutPonton, layoutJoystick;

    private Context context;


    private LocationCallback locationCallback;
    private Compass compass;

    private Boolean googleMapReady;

    /**
     * These are Boolean objects, so each must be assigned before a condition unboxes it.
     */
    private Boolean isChartEnabled,
            isRasterModeEnabled,
            muteAudio,
            arenaMode,
            noGrantedDetectInPotnon,
            checkSubsInDatabaseInPgs;

    private Boolean pontonMode;

    private double bearingToTargetInPontonMode;
    private ConstraintLayout rightSideJoystick, joystickClickableArea;
    private boolean mapModeSattelite, mapModeContours;
    private boolean compassEnabled;
    private View layoutControlPonton, layoutControlAP;

    private JoyStick joyStick;
    /**
     * The default beep interval, restored whenever pontoon guidance stops.
     */
    private long beepTimeIntervalPontonModeDefault;
    private boolean allowChangeLastDirectionCalc;
    private long beepTimeIntervalPontonMode;
    private Long joyLockTimeStart;

    /**
     * Both timers are set to null after cancel and created again when needed.
     */
    private Timer beepTimerPontonMode, naviLockAlertTimer;

    private Polyline polylineTargetInPontonMode;
    private LatLng actualTargetPosInPontonMode;
    private SoundPool soundPoolBeepPontonMode;
    private int soundIdBeepPontonModeShort, soundIdBeepPontonModeLong,
            soundIdMsgSidesPontonModeLeft, soundIdMsgSidesPontonModeRight;

    private Timer msgSideLeftTimerPontonMode, msgSideRightTimerPontonMode;
    private MediaPlayer pointReachedDonePlayerPontonMode, pointReachedPlayerPontonMode;
    private ImageView whiteDotPontonMode, greenDotPontonMode, compassBg;

    private Boolean hasCompass;
    Global global;
    private Button btnJoyShow, lockRotationBtn, naviLockBtn;
    private LinearLayout statusBarLayout, statusBarLayoutInPonton;
    private SupportMapFragment mapFragment;
    private MapView mapBoxView;
    private MainActivity activity;
    private Boolean lockRotationEnable;
    private ChartDepth chartDepth;
    private SonarDepth sonarDepth;
    private GeoJsonPoints geoJsonPoints;
    private View layoutPlanesBar;
    private SegmentedButtonGroup navModeButtonGroup;
    private LinearLayout navModeLayout;
    private IonAlert alertLocationPermissionDenied;
    private FusedLocationProviderClient fusedLocationClient;

    private SubscriptionManager subscriptionManager;
    private SharedPreferences baseSettings, loginSettings;
    private ControlListener controlListener;
    private TabBarListener tabBarListener;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The value is a fraction of the parent width, 0.8 meaning 80 %. Reassigning the params
        // makes the layout apply it. rightSideJoystick must already be bound when the
        // configuration changes.
        ConstraintLayout.LayoutParams lacpi = (ConstraintLayout.LayoutParams) rightSideJoystick.getLayoutParams();
        lacpi.matchConstraintPercentWidth = 0.8f;
        rightSideJoystick.setLayoutParams(lacpi);
    }

    private void chartDepthEnabled() {
        if (chartDepth == null) {
            chartDepth = new ChartDepth(context);
        }
        // Any state other than INVISIBLE, GONE included, counts as shown, so this call switches to
        // the sonar view. A new View starts VISIBLE, so a freshly created chart takes this else
        // path.
        if (chartDepth.getVisibility() == View.INVISIBLE) {
            chartDepth.setVisibility(View.VISIBLE);
            sonarDepth.setVisibility(View.INVISIBLE);
            isChartEnabled = true;
        } else {
            chartDepth.setVisibility(View.INVISIBLE);
            sonarDepth.setVisibility(View.VISIBLE);
            isChartEnabled = false;
        }
    }

    private void mapContoursEnable(Boolean enable) {
        if (enable) {
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id_2.map_fragment);

            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(@NonNull GoogleMap googleMap) {
                        googleMapReady(googleMap);
                    }
                });
            }

            if (mapFragment != null) {
                mapFragment.getView().setVisibility(View.GONE);
            }
            mapModeSattelite = false;
            mapModeContours = true;

            hideMapsView();

            mapBoxView.setVisibility(View.VISIBLE);

            if (mapModeContours) {
                mapBoxView.getMapboxMap().loadStyle(
                        "mapbox://styles/example-account/example-style-id",
                        new Style.OnStyleLoaded() {
                            @Override
                            public void onStyleLoaded(@NonNull Style style) {
                                String geoJson = geoJsonPoints.getAllPointsInGeoJson(0);
                                addMarkersFromGeoJson(geoJson);
                            }
                        });
            }

            // Carry the Google map camera over to the Mapbox view
            if (googleMap != null) {
                LatLng latLng = googleMap.getCameraPosition().target;
                // Mapbox points take longitude first, while LatLng holds latitude first. Google
                // tilt becomes Mapbox pitch; both are in degrees.
                CameraOptions cameraOptions = new CameraOptions.Builder()
                        .center(Point.fromLngLat(googleMap.getCameraPosition().target.longitude,googleMap.getCameraPosition().target.latitude))
                        .zoom((double)googleMap.getCameraPosition().zoom)
                        .bearing((double)googleMap.getCameraPosition().bearing)
                        .pitch((double)googleMap.getCameraPosition().tilt)
                        .build();
                mapBoxView.getMapboxMap().setCamera(cameraOptions);
            }

        } else {
            // Only the Mapbox view is hidden; the Google map fragment's view keeps its current
            // visibility.
            mapBoxView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * While the map-mode panel is visible, the nav mode selector does not take clicks.
     * hideMapsView reverses this.
     */
    private void showMapsView() {
        mapViewModeView.setVisibility(View.VISIBLE);
        navModeButtonGroup.setClickable(false);
    }

    private void hideMapsView() {
        mapViewModeView.setVisibility(View.INVISIBLE);
        navModeButtonGroup.setClickable(true);
    }

    private void setupCompass() {
        compass = new Compass(context);
        Compass.CompassListener cl = getCompassListener();
        compass.setListener(cl);
    }

    private void setNavMode(Integer indexMode) {
        // Requests are ignored while the mode selector is hidden. Only 0 (normal) and 1 (pontoon)
        // are handled; other values do nothing.
        if (navModeLayout.getVisibility() != View.VISIBLE) return;
        if (indexMode == 1) {
            enablePontonMode();
        } else if (indexMode == 0) {
            enableNormalMode();
        }
    }

    public void addDeviceNowDialog() {
        IonAlert adddeviceIonDialog = new IonAlert(context, 3);
        adddeviceIonDialog.setTitleText("naviBOAT")
                .setContentText(context.getResources().getString(R.string.add_new_device_query))
                .setConfirmText(context.getResources().getString(R.string.general_yes))
                .setCancelText(context.getResources().getString(R.string.general_no))
                .setConfirmClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sDialog) {
                        sDialog.dismiss();
                        Intent intent = new Intent(context, BluetoothActivity.class);
                        // An existing BluetoothActivity in the back stack is reused, and the
                        // activities above it are cleared instead of stacking a new copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .setCancelClickListener(new IonAlert.ClickListener() {
                    @Override
                    public void onClick(IonAlert sDialog) {
                        // Declining sends the user to tab 0 before the dialog closes.
                        tabBarListener.onChangeTab(0);
                        sDialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void changeSubsStatus(Integer statusSub) {
        // Cleared before any button position changes, so a later enablePontonMode call is not
        // blocked by the pending flag.
        checkSubsInDatabaseInPgs = false;
        System.out.println("STATUS: " + statusSub);
        // The key is spelled exactly as stored and must match wherever it is read.
        if (statusSub == 0) {
            SharedPreferences.Editor subEditor = pontoonSubPref.edit();
            subEditor.putBoolean("SUB_TRIAL_FIRST_QUERTY", true);
            subEditor.apply();
            enableNormalMode();
            navModeButtonGroup.setPosition(0, false);
            addDeviceNowDialog();
        } else if (statusSub == 1) {
            // Moves to 0 and then to 1, without animation. The order leaves the group on position
            // 1.
            navModeButtonGroup.setPosition(0, false);
            navModeButtonGroup.setPosition(1, false);
        } else if (statusSub == 2) {
            navModeButtonGroup.setPosition(0, false);
        } else if (statusSub == 3) {
            navModeButtonGroup.setPosition(0, false);
        }
    }

    private void enablePontonMode() {
        // While a subscription lookup is pending, further calls return at once. changeSubsStatus
        // clears the flag when the result arrives.
        if (checkSubsInDatabaseInPgs == true) return;

        // hasCompass is a Boolean unboxed here, so it must be assigned before pontoon mode is
        // requested.
        if (hasCompass == false) {
            global.showAlertWarn("Error", context.getResources().getString(R.string.sub_manager_no_magnetometer_detect));
            navModeButtonGroup.setPosition(0, false);
            return;
        }
        rightSideJoystick.setVisibility(View.INVISIBLE);
        joystickClickableArea.setVisibility(View.INVISIBLE);

        // An empty email counts as not signed in and falls through to the error branch, which
        // returns to normal mode.
        String uid = loginSettings.getString("email_login", "");
        if (!uid.equals("")) {
            int statusSub = subscriptionManager.checkSubscriptionPontonMode(uid);
            if (statusSub == 0) {
                // Status 0 leaves the flag set and changes nothing else on screen. Statuses other
                // than 0 and 2 enter pontoon mode.
                checkSubsInDatabaseInPgs = true;
                return;
            } else if (statusSub == 2) {
                enableNormalMode();
                navModeButtonGroup.setPosition(0, false);
                return;
            } else {
                MyApplication.getInstance().setAppMode(2);
                // Pontoon mode needs both fine and coarse location. If either is missing, the user
                // is told, the joystick stays hidden and the method stops before the compass or
                // sounds start.
                if (ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    alertLocationPermissionDenied = new IonAlert(context, 3);
                    alertLocationPermissionDenied.setTitleText("Location GPS");
                    alertLocationPermissionDenied.setContentText(getResources().getString(R.string.location_permission_required));
                    alertLocationPermissionDenied.show();

                    rightSideJoystick.setVisibility(View.INVISIBLE);
                    joystickClickableArea.setVisibility(View.INVISIBLE);
                    noGrantedDetectInPotnon = true;
                    return;
                }

                // A new Compass is built on every entry to pontoon mode. enableNormalMode stops
                // it.
                setupCompass();
                compass.start();
                pontonMode = true;

                Settings.Secure.getString(requireContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                layoutPlanesBar.setVisibility(View.INVISIBLE);

                // The sound pool and both players are created once and reused on later entries.
                // With one stream, only one of the four pool sounds plays at a time.
                if (soundPoolBeepPontonMode == null) {
                    soundPoolBeepPontonMode = new SoundPool.Builder()
                            .setMaxStreams(1)
                            .build();

                    soundIdBeepPontonModeShort = soundPoolBeepPontonMode.load(context, R.raw.ponton_beep_short, 1);
                    soundIdBeepPontonModeLong = soundPoolBeepPontonMode.load(context, R.raw.poonton_beep_long, 1);
                    soundIdMsgSidesPontonModeLeft = soundPoolBeepPontonMode.load(context, R.raw.left_side_msg_ponton, 1);
                    soundIdMsgSidesPontonModeRight = soundPoolBeepPontonMode.load(context, R.raw.right_side_msg_ponton, 1);
                }

                if (pointReachedPlayerPontonMode == null) {
                    pointReachedPlayerPontonMode = MediaPlayer.create(context, R.raw.ponton_point_reached_pl);
                    pointReachedPlayerPontonMode.setLooping(false);
                }

                if (pointReachedDonePlayerPontonMode == null) {
                    pointReachedDonePlayerPontonMode = MediaPlayer.create(context, R.raw.ponton_point_reached_done_pl);
                    pointReachedDonePlayerPontonMode.setLooping(false);
                }

                mapLayout.setBackgroundResource(R.drawable.border_layout_ponton_mode);
                // showJoystick runs first, and the joystick area and its clickable overlay are
                // then hidden again for pontoon mode.
                showJoystick();
                joystickClickableArea.setVisibility(View.INVISIBLE);
                layoutJoystick.setVisibility((View.INVISIBLE));
                statusBarLayout.setVisibility(View.INVISIBLE);
                statusBarLayoutInPonton.setVisibility(View.VISIBLE);
                requestLocationUpdates();
                zoomToArea(17);
                autoZoomingRegion(true);
            }

        } else {
            global.showAlertWarn("Error", context.getResources().getString(R.string.pontoon_mode_sign_in_required));
            enableNormalMode();
            navModeButtonGroup.setPosition(0, false);
        }
    }


    private void setLockRotationCompass(Boolean lock, Boolean showAlert) {
        if (lock) {
            lockRotationEnable = true;
            lockRotationBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_light_orange)));
            // The banner is shown only in pontoon mode. The setting is saved either way.
            if (showAlert && pontonMode) {
                Alerter.create(activity)
                        .setTitle(getResources().getString(R.string.pontoon_mode_title))
                        .setBackgroundColorRes(R.color.color_light_orange)
                        .setText(getResources().getString(R.string.lock_rotation_compass_enabled))
                        .show();
            }
        } else {
            lockRotationEnable = false;
            lockRotationBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_white)));
            if (showAlert && pontonMode) {
                Alerter.create(activity)
                        .setTitle(getResources().getString(R.string.pontoon_mode_title))
                        .setBackgroundColorRes(R.color.color_grey)
                        .setText(getResources().getString(R.string.lock_rotation_compass_disabled))
                        .show();
            }
        }
        // apply writes in the background, so the stored value may lag briefly behind
        // lockRotationEnable.
        SharedPreferences.Editor baseSettingsEditor = baseSettings.edit();
        baseSettingsEditor.putBoolean("lock_rotation_compass", lockRotationEnable);
        baseSettingsEditor.apply();
    }

    private void enableNormalMode() {
        hideJoystick(true);
        rightSideJoystick.setVisibility(View.INVISIBLE);
        joystickClickableArea.setVisibility(View.VISIBLE);
        MyApplication.getInstance().setAppMode(1);
        pontonMode = false;
        layoutPonton.setVisibility(View.GONE);
        layoutPlanesBar.setVisibility(View.VISIBLE);
        if (compassEnabled) {
            compassBg.setVisibility(View.INVISIBLE);
        }

        // In arena mode, location updates keep running after leaving pontoon mode.
        if (!arenaMode) {
            if (fusedLocationClient != null && locationCallback != null)
                fusedLocationClient.removeLocationUpdates(locationCallback);
        }

        mapLayout.setBackgroundResource(0);

        if (polylineTargetInPontonMode != null) {
            polylineTargetInPontonMode.remove();
        }

        // Plans stay on the map while raster mode is enabled.
        if (!isRasterModeEnabled) {
            clearAllPlans();
        }

        if (polylineTargetInPontonMode != null) {
            polylineTargetInPontonMode.remove();
        }

        layoutControlPonton.setVisibility(View.INVISIBLE);
        layoutControlAP.setVisibility(View.INVISIBLE);
        layoutControlPonton.setVisibility(View.GONE);
        layoutPlanesBar.setVisibility(View.VISIBLE);

        if (compass != null) {
            compass.stop();
        }

        // Navigation state returns to defaults so the next pontoon session starts without a
        // bearing or a shortened beep interval.
        bearingToTargetInPontonMode = 0;
        allowChangeLastDirectionCalc = false;
        greenDotPontonMode.setVisibility(View.GONE);
        greenDotPontonMode.clearAnimation();
        whiteDotPontonMode.setVisibility(View.GONE);
        whiteDotPontonMode.clearAnimation();
        beepTimeIntervalPontonMode = beepTimeIntervalPontonModeDefault;
        statusBarLayout.setVisibility(View.VISIBLE);
        statusBarLayoutInPonton.setVisibility(View.GONE);

        // setMyLocationEnabled needs a location permission. Without both permissions the method
        // returns here, so the pending-lookup flag and btnJoyShow below are left as they were.
        if (ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Arena mode is read from loginSettings here, not from the arenaMode field. googleMapReady
        // is a Boolean and must be assigned before it is unboxed.
        if (!loginSettings.getBoolean("arena_mode", false)) {
            if (googleMapReady) {
                googleMap.setMyLocationEnabled(false);
            }
        }

        checkSubsInDatabaseInPgs = false;
            btnJoyShow.setVisibility(View.VISIBLE);
            joystickClickableArea.setVisibility(View.VISIBLE);

    }

    private void stopNavInPonton() {
        if (polylineTargetInPontonMode != null) {
            polylineTargetInPontonMode.remove();
        }

        bearingToTargetInPontonMode = 0;
        calculateHeadingInPontonMode(0);
        allowChangeLastDirectionCalc = false;
        layoutControlPonton.setVisibility(View.INVISIBLE);

        actualTargetPosInPontonMode = null;

        // Each timer is cancelled and nulled, since a cancelled Timer cannot be reused.
        if (beepTimerPontonMode != null) {
            beepTimerPontonMode.cancel();
            beepTimerPontonMode = null;
        }

        if (msgSideLeftTimerPontonMode != null) {
            msgSideLeftTimerPontonMode.cancel();
            msgSideLeftTimerPontonMode = null;
        }

        if (msgSideRightTimerPontonMode != null) {
            msgSideRightTimerPontonMode.cancel();
            msgSideRightTimerPontonMode = null;
        }


        greenDotPontonMode.setVisibility(View.GONE);
        greenDotPontonMode.clearAnimation();
        whiteDotPontonMode.setVisibility(View.GONE);
        whiteDotPontonMode.clearAnimation();
        // Restores the beep interval that may have been shortened during guidance.
        beepTimeIntervalPontonMode = beepTimeIntervalPontonModeDefault;
    }

    private void naviLockActiveAlert(Boolean repeat) {
        Boolean sound = muteAudio ? false : repeat;
        // Sound follows muteAudio only.
        global.showNaviAlert(getActivity(), "Sterowanie", "naviLOCK aktywny.", !muteAudio);
    }

    private void setLockJoystick() {
        joyStick.isLock = true;
        naviLockBtn.setBackgroundResource(R.drawable.ic_lock_close);
        naviLockBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.color_light_orange)));
        // This is the start time for the 1500 ms guard in setUnlockJoystick.
        joyLockTimeStart = System.currentTimeMillis();
        controlListener.onJoystickContinue(true, true);


        naviLockActiveAlert(true);

        // A cancelled java.util.Timer cannot be scheduled again, so every cancel sets the field to
        // null and a fresh Timer is created here.
        if (naviLockAlertTimer == null) {
            naviLockAlertTimer = new Timer();
        }

        // Repeat the naviLOCK alert every 10 s while the joystick stays locked
        if (joyStick.isLock) {
            // The first repeat comes 10000 ms after locking, then every 10000 ms. Once isLock is
            // false, the task cancels its own timer and clears the field so the next lock starts a
            // new one.
            naviLockAlertTimer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                if (joyStick.isLock) {
                                                    naviLockActiveAlert(false);
                                                } else {
                                                    naviLockAlertTimer.cancel();
                                                    naviLockAlertTimer = null;
                                                }
                                            }
                                        },
                    10000,
                    10000);
        }
    }

    private void setUnlockJoystick(Boolean sync) {
        if (naviLockAlertTimer != null) {
            naviLockAlertTimer.cancel();
            naviLockAlertTimer = null;
        }

        // Unlock requests within 1500 ms of locking are ignored. joyLockTimeStart is a Long set
        // only by setLockJoystick, so that must have run before this line unboxes it. The
        // repeat-alert timer above is stopped before this check, so even an ignored request ends
        // the repeating alert.
        if (System.currentTimeMillis() - joyLockTimeStart < 1500) {
            return;
        }
        joyStick.isLock = false;
        naviLockBtn.setBackgroundResource(R.drawable.ic_lock_open);
        naviLockBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        naviLockBtn.setVisibility(View.GONE);
        controlListener.onJoystickContinue(false, false);
        layoutJoystick.setBackgroundResource(R.drawable.joy_bg_flat_round_grey);
        joyStick.setStick(R.drawable.stick);
        // With sync, the stick is recentred and a zero position is sent to the listener.
        if (sync) {
            joyStick.setCenter();
            controlListener.onJoystickChange(0, 0);
        }
        System.out.println("X: 0, Y: 0");

        Alerter.create(getActivity())
                .setTitle("Sterowanie")
                .setContentGravity(Gravity.BOTTOM)
                .setText("naviLOCK został wyłączony")
                .show();
    }

}
