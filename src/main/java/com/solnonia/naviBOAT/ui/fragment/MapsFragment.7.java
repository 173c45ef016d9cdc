package com.solnonia.naviBOAT.ui.fragment;
import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.SoundPool;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.SubscriptionManager;
import com.solnonia.naviBOAT.interfaces.ConnectionStatus;
import com.solnonia.naviBOAT.interfaces.SubscriptionListener;
import com.solnonia.naviBOAT.ui.activity.MainActivity;
import com.solnonia.naviBOAT.ui.view.JoyStick;
import com.solnonia.naviBOAT.utils.Compass;
import com.solnonia.naviBOAT.utils.Global;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class MapsFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMapClickListener, ConnectionStatus, SubscriptionListener {

    private ImageView compassBg;
    private ImageView whiteDotPontonMode;
    private ImageView greenDotPontonMode;
    private TextView compassHeadingPontonMode;
    private LinearLayout sideMenuHome;

    private MainActivity activity;
    private GoogleMap googleMap;
    private JoyStick joyStick;

    public enum sidesCorrectInPontonMode {left, right};
    public enum deviceType {mobile, navi};


    private MarkerOptions markerLocationPonton;
    public Marker currentLocationMarkerPonton;

    private Boolean pontonMode;
    private SharedPreferences loginSettings;

    private SoundPool soundPoolBeepPontonMode;
    private int soundIdBeepPontonModeShort;
    private int soundIdBeepPontonModeLong;

    private int soundIdMsgSidesPontonModeLeft;
    private int soundIdMsgSidesPontonModeRight;

    private Boolean hasCompass;
    private Boolean noGrantedDetectInPotnon;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    private float lastAngleCalcDir;
    private double compassHeadingDevice;

    private LatLng actualTargetPosInPontonMode;
    private double bearingToTargetInPontonMode;
    private LatLng lastGpsStampInDirCalcPonton;
    private double directionCalcPontonMode;
    private Timer beepTimerPontonMode;
    private Timer msgSideLeftTimerPontonMode;
    private Timer msgSideRightTimerPontonMode;
    private long beepTimeIntervalPontonMode;
    private boolean allowBeepInPonton;
    private boolean compassEnabled;

    private Boolean autoZoomingToRegion;

    private Float actualGreenDotPosition;
    private Float lastGreenDotPosition;
    private Float actualGreenDotToPosition;
    private float lastAzimuthInCatchDirection;
    private float lastAzimuthInCheck;
    private Float lastBearingFromGps;
    private boolean allowChangeLastDirectionCalc;
    private double lastDirectionCalc;

    private Integer distanceToPointInPonton;
    private long lastTimeInCatchDirection;
    private long lastTimeInCheckAzimuth;
    private float distanceFromLastGpsStampDirCalcPonton;

    private LatLng actualLocationFromGPSDevice;
    private Boolean arenaFirstRequestLocUpdates;

    private Boolean lockRotationEnable;
    private SubscriptionManager subscriptionManager;
    Global global;

    /**
     * Removes the previous callback before building a new one, so repeated calls never leave two
     * callbacks delivering fixes at once.
     */
    public void requestLocationUpdates() {
        LocationRequest locationRequest;
        if (this.fusedLocationClient != null && this.locationCallback != null) {
            this.fusedLocationClient.removeLocationUpdates(this.locationCallback);
        }

        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        // Ponton mode polls every 500 ms for close steering; other modes use 2000 ms.
        final int intervalTime = this.pontonMode ? 500 : 2000;
        locationRequest  = new LocationRequest();
        locationRequest.setFastestInterval(intervalTime);
        locationRequest.setInterval(intervalTime);
        // 100 is the fused provider's high-accuracy priority.
        locationRequest.setPriority(100);
        this.locationCallback = new LocationCallback() {

            public void onLocationResult(LocationResult locationResult) {
                MarkerOptions markerOptions;
                System.out.println("___ ON LOCATION");
                if(locationResult == null || locationResult.getLocations().isEmpty()) {
                    return;
                }

                // Every location in a batch is handled in order, so a batch of three fixes redraws
                // the marker three times.
                for(Location location : locationResult.getLocations()) {
                    if(location == null) {
                        continue;
                    }
                    if(pontonMode) {
                        // Any failure while building the marker is swallowed so the rest of this
                        // fix is still processed.
                        try {
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_radar_ponton);
                            // The radar icon is scaled to 231 x 310 px; anchor 0.9 puts the point
                            // near its bottom on the position.
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 231, 310, false);
                            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(scaledBitmap);
                            markerOptions = new MarkerOptions();
                            markerOptions
                                    .anchor(0.5f, 0.9f)
                                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                                    .title("Aktualna pozycja GPS.")
                                    .flat(true)
                                    .icon(bitmapDescriptor)
                                    .zIndex(1);
                            MapsFragment.this.markerLocationPonton = markerOptions;
                            float angleDir = (float)(compassHeadingDevice == 0 || lastAngleCalcDir == 0 ? lastAngleCalcDir : lastAngleCalcDir);
                            markerLocationPonton.icon(bitmapDescriptor);
                            // The marker is replaced on every fix, not moved, so only one ponton
                            // marker exists at a time.
                            if(MapsFragment.this.currentLocationMarkerPonton != null) {
                                MapsFragment.this.currentLocationMarkerPonton.remove();
                            }

                            MapsFragment.this.currentLocationMarkerPonton = MapsFragment.this.googleMap.addMarker(MapsFragment.this.markerLocationPonton);
                        }
                        catch(Exception exc) {

                        }
                    }

                    MapsFragment.this.actualLocationFromGPSDevice = new LatLng(location.getLatitude(), location.getLongitude());

                    if(MapsFragment.this.autoZoomingToRegion != false) {
                        MapsFragment.this.zoomToLocation();
                    }
                    if(MapsFragment.this.actualTargetPosInPontonMode != null) {
                        MapsFragment.this.addPolyLineInPontonMode(MapsFragment.this.actualLocationFromGPSDevice, MapsFragment.this.actualTargetPosInPontonMode);
                        MapsFragment.this.updateTargetInPontonMode(MapsFragment.this.actualTargetPosInPontonMode);
                    }
                    // Runs before lastBearingFromGps is updated, so the capture check in
                    // calculateHeadingInPontonMode sees the previous fix's bearing.
                    MapsFragment.this.calculateHeadingInPontonMode(location.getBearing());
                    MapsFragment.this.lastBearingFromGps = location.getBearing();
                    if(MapsFragment.this.lastGpsStampInDirCalcPonton != null && MapsFragment.this.actualLocationFromGPSDevice != null) {
                        float[] distancesMS = new float[1];
                        // Distance in metres travelled since the last stamp; the compass listener
                        // needs at least 3 m before a direction capture is allowed.
                        Location.distanceBetween(MapsFragment.this.lastGpsStampInDirCalcPonton.latitude, MapsFragment.this.lastGpsStampInDirCalcPonton.longitude, MapsFragment.this.actualLocationFromGPSDevice.latitude, MapsFragment.this.actualLocationFromGPSDevice.longitude, distancesMS);
                        MapsFragment.this.distanceFromLastGpsStampDirCalcPonton = distancesMS[0];
                    }
                    // Location.getBearing returns 0 when the fix has no bearing, so capture is
                    // blocked and the stamp restarts here.
                    if(location.getBearing() == 0f) {
                        MapsFragment.this.allowChangeLastDirectionCalc = false;
                        MapsFragment.this.lastGpsStampInDirCalcPonton = MapsFragment.this.actualLocationFromGPSDevice;
                    }

                    if(loginSettings.getBoolean("arena_mode", false)) {
                        MapsFragment.this.updateTrackArena(MapsFragment.this.actualLocationFromGPSDevice, deviceType.mobile);
                    }
                }
            }

            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
            }
        };

        
        // Updates are only registered in arena or ponton mode; otherwise the new callback is built
        // but never receives fixes.
        if(loginSettings.getBoolean("arena_mode", false) || pontonMode) {
            if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String[] requestPermissionsArray = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                // requestPermissions returns at once; the user's answer arrives later through the
                // fragment's permission result callback.
                this.requestPermissions(requestPermissionsArray, 0);
            }
            this.fusedLocationClient.requestLocationUpdates(locationRequest, this.locationCallback, null);
        }
    }

    /**
     * Converts the GPS heading into the signed offset to the target and moves the green dot.
     * Java's % keeps the sign of the left side, so the result lies in (-360, 360) and is then
     * negated: heading 90, bearing 30 gives 60, stored as -60; heading 30, bearing 90 gives 60.
     */
    private void calculateHeadingInPontonMode(float actHeadingPontonMode) {
        directionCalcPontonMode = (actHeadingPontonMode - bearingToTargetInPontonMode) % 360;
        if(directionCalcPontonMode > 0) {
            directionCalcPontonMode = -directionCalcPontonMode;
        }
        else {
            directionCalcPontonMode = Math.abs(directionCalcPontonMode);
        }
        // Zero means "no value" for both inputs, so a true heading of exactly 0 is skipped; the
        // offset above is still stored.
        if (bearingToTargetInPontonMode == 0 || actHeadingPontonMode == 0) {
            return;
        }

        // Captures the GPS course as the reference only when the compass listener has allowed it
        // and the target is more than 10 m away.
        if (allowChangeLastDirectionCalc && lastBearingFromGps != 0 && directionCalcPontonMode != 0 && distanceToPointInPonton > 10) {
            lastDirectionCalc = lastBearingFromGps;
            allowChangeLastDirectionCalc = false;
            lastAzimuthInCatchDirection = (float) compassHeadingDevice;
            lastTimeInCatchDirection = System.currentTimeMillis();
            lastGpsStampInDirCalcPonton = actualLocationFromGPSDevice;
        }

        greenDotPontonMode.setVisibility(View.VISIBLE);
        whiteDotPontonMode.setVisibility(View.VISIBLE);

        actualGreenDotPosition = (float) directionCalcPontonMode;
        // An unchanged offset needs no movement of the dot.
        if(Objects.equals(lastGreenDotPosition, actualGreenDotPosition)) {
            lastGreenDotPosition = actualGreenDotPosition;
            return;
        }
        else {
            float min = Math.min(lastGreenDotPosition, actualGreenDotPosition);
            // take the shorter way around the circle when crossing the 180 degree boundary
            actualGreenDotToPosition = Math.abs(actualGreenDotPosition - lastGreenDotPosition) > 180 && min != lastGreenDotPosition
                    ? actualGreenDotPosition + 360 : actualGreenDotPosition;
            lastGreenDotPosition = actualGreenDotPosition;

        }


    }
    /**
     * The listener drives the white dot, marker rotation and the side and beep sounds from each
     * compass reading.
     */
    private Compass.CompassListener getCompassListener() {
        return new Compass.CompassListener() {
            @Override
            public void onNewAzimuth(final float azimuth) {
                // UI updates only in UI thread
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        compassEnabled = true;
                        float azimuthCopy = azimuth;
                        // Marker rotation prefers the corrected direction, then the raw compass
                        // heading, and falls back to the GPS bearing when the compass reads 0.
                        if (currentLocationMarkerPonton != null) {
                            if (compassHeadingDevice != 0) {
                                if (lastAngleCalcDir == 0) {
                                    currentLocationMarkerPonton.setRotation((float) compassHeadingDevice);
                                }
                                else {
                                    currentLocationMarkerPonton.setRotation(lastAngleCalcDir);
                                }
                            }
                            else {
                                if(lastBearingFromGps != null) {
                                    currentLocationMarkerPonton.setRotation(lastBearingFromGps);
                                }
                            }
                        }

                        compassBg.setVisibility(View.VISIBLE);
                        compassBg.setRotation(azimuthCopy);
                        compassHeadingDevice = azimuthCopy;

                        float compassHeadingDevicePontonMode = (float) compassHeadingDevice;
                        // "%.00f" prints the heading with no decimal places, e.g. 123.7 shows as
                        // 124.
                        compassHeadingPontonMode.setText(String.valueOf(String.format("%.00f", compassHeadingDevicePontonMode)));

                        // A jump of 30 degrees or more since the previous reading counts as
                        // turning: the steady timer restarts and capture is blocked.
                        if(!(Math.abs(compassHeadingDevice - lastAzimuthInCheck) < 30)) {
                            //ruch
                            lastTimeInCheckAzimuth = System.currentTimeMillis();
                            allowChangeLastDirectionCalc = false;
                        }

                        // After 3000 ms without turning, capture is allowed only with a GPS
                        // bearing, at least 3 m of travel since the stamp, 6000 ms since the last
                        // capture, and a set target.
                        if (System.currentTimeMillis() - lastTimeInCheckAzimuth > 3000) {
                            //czas większy od ostatniego ruchu.
                            if(lastBearingFromGps != 0 && distanceFromLastGpsStampDirCalcPonton >= 3 && System.currentTimeMillis() - lastTimeInCatchDirection > 6000 && bearingToTargetInPontonMode != 0) {
                                allowChangeLastDirectionCalc = true;
                            }
                        }
                        else {
                            //czas mniejszy od ostatniego ruchu
                            allowChangeLastDirectionCalc = false;
                            // While turning, the stamp follows the boat so the 3 m check counts
                            // only travel after the compass settles.
                            lastGpsStampInDirCalcPonton = actualLocationFromGPSDevice;
                        }

                        // Stored after the comparison so the next reading is compared with this
                        // one.
                        lastAzimuthInCheck = (float) compassHeadingDevice;

                        if(compassEnabled && bearingToTargetInPontonMode != 0 && directionCalcPontonMode != 0) {
                            float rotPos = (float) lastDirectionCalc - lastAzimuthInCatchDirection % 360;
                            // Offsets under 15 degrees between the captured course and compass are
                            // treated as none.
                            if (Math.abs(rotPos) < 15) {
                                rotPos = 0;
                            }
                            if (lockRotationEnable) {
                                rotPos = 0;
                            }
                            // p1 is the white dot's angle: the target bearing relative to the
                            // corrected heading, negated. Bearing 90, heading 60, rotPos 0 gives
                            // -30.
                            float p1 = 0 - ((float) bearingToTargetInPontonMode - (rotPos + (float) compassHeadingDevice)) % 360;

                            whiteDotPontonMode.setRotation(p1);

                            // Read back at the next reading to rotate the position marker.
                            lastAngleCalcDir = (float) compassHeadingDevice + rotPos % 360;

                            // Within 30 degrees either way counts as on course: side messages stop
                            // and the beep is allowed.
                            if ((p1 < 30 && p1 > -30)) {
                                if (msgSideLeftTimerPontonMode != null) {
                                    msgSideLeftTimerPontonMode.cancel();
                                    msgSideLeftTimerPontonMode = null;
                                }
                                if (msgSideRightTimerPontonMode != null) {
                                    msgSideRightTimerPontonMode.cancel();
                                    msgSideRightTimerPontonMode = null;
                                }
                                allowBeepInPonton = true;
                                // The interval is passed unchanged, so this only starts a beep
                                // timer if none is running.
                                setBeepPontonMode(beepTimeIntervalPontonMode);
                            } else {
                                allowBeepInPonton = false;
                                setBeepPontonMode(beepTimeIntervalPontonMode);
                                // Values from 330 to 360 and from -330 to -360 match no branch and
                                // play no side message.
                                if (p1 >= 0 && p1 < 180) {
                                    playMsgSidesPontonMode(sidesCorrectInPontonMode.right);
                                } else if (p1 >= 180 && p1 < 330) {
                                    playMsgSidesPontonMode(sidesCorrectInPontonMode.left);
                                }

                                if (p1 <= -30 && p1 > -180) {
                                    playMsgSidesPontonMode(sidesCorrectInPontonMode.left);
                                } else if (p1 <= -180 && p1 > -330) {
                                    playMsgSidesPontonMode(sidesCorrectInPontonMode.right);

                                }
                            }
                        }
                        else {
                            whiteDotPontonMode.setVisibility(View.GONE);
                            // Clearing this makes the marker fall back to the plain compass
                            // heading.
                            lastAngleCalcDir = 0;
                        }
                    }
                });
            }

            @Override
            public void onNewAccuraccy(int acc) {
                // Accuracy is only checked in ponton mode; any level below high shows a
                // calibration warning on every report.
                if(pontonMode) {
                    if (acc == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                        compassEnabled = true;
                        // The first high-accuracy report starts the steady timer used by the 3000
                        // ms check.
                        if(lastTimeInCheckAzimuth == 0) {
                            lastTimeInCheckAzimuth = System.currentTimeMillis();
                        }
                    } else {
                        System.out.println("ACC: " + acc);
                        global.showAlertWarn("Compass", MapsFragment.this.getResources().getString(R.string.compass_calibration_required));
                    }
                }
            }
        };
    }


    /**
     * Left and right messages exclude each other: starting one side cancels the other. A repeat
     * call for the running side keeps its timer, so the 400 ms cadence is not restarted.
     */
    private void playMsgSidesPontonMode(sidesCorrectInPontonMode side) {
        // The green dot is only shown once a ponton offset has been computed, so no message plays
        // before that.
        if(greenDotPontonMode.getVisibility() != View.VISIBLE) {
            return;
        }
        if(side == sidesCorrectInPontonMode.left) {
            if(msgSideRightTimerPontonMode != null) {
                msgSideRightTimerPontonMode.cancel();
                msgSideRightTimerPontonMode = null;
            }
            if(msgSideLeftTimerPontonMode == null) {
                msgSideLeftTimerPontonMode = new Timer();
                msgSideLeftTimerPontonMode.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    // Runs on the Timer's own thread, not the UI thread.
                                                    soundPoolBeepPontonMode.play(soundIdMsgSidesPontonModeLeft, 1, 1, 0, 0, 1);
                                                }
                                            },
                        0,
                        400
                );
            }

        }
        if(side == sidesCorrectInPontonMode.right) {
            if(msgSideLeftTimerPontonMode != null) {
                msgSideLeftTimerPontonMode.cancel();
                msgSideLeftTimerPontonMode = null;
            }
            if(msgSideRightTimerPontonMode == null) {
                msgSideRightTimerPontonMode = new Timer();
                msgSideRightTimerPontonMode.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    soundPoolBeepPontonMode.play(soundIdMsgSidesPontonModeRight, 1, 1, 0, 0, 1);
                                                }
                                            },
                        0,
                        400
                );
            }
        }


    }

    /**
     * Starts, restarts or stops the repeating beep. A new interval restarts the timer; under 2500
     * ms the short sound plays, otherwise the long one.
     */
    private void setBeepPontonMode(long msTime) {
        if(greenDotPontonMode.getVisibility() != View.VISIBLE) {
            return;
        }

        // Disallowed beeping stops any running timer and starts none.
        if(!allowBeepInPonton) {
            if(beepTimerPontonMode != null) {
                beepTimerPontonMode.cancel();
                beepTimerPontonMode = null;
            }
            return;
        }

        if(msTime != beepTimeIntervalPontonMode) {
            this.beepTimeIntervalPontonMode = msTime;
            if(beepTimerPontonMode != null) {
                beepTimerPontonMode.cancel();
                beepTimerPontonMode = null;
            }
        }
        if(beepTimerPontonMode == null) {
            beepTimerPontonMode = new Timer();
            // beepTimeIntervalPontonMode must be above zero here, since Timer.schedule rejects a
            // non-positive period.
            beepTimerPontonMode.schedule(new TimerTask() {
                                             @Override
                                             public void run() {
                                                 if(beepTimeIntervalPontonMode < 2500) {
                                                     soundPoolBeepPontonMode.play(soundIdBeepPontonModeShort, 1, 1, 0, 0, 1);
                                                 }
                                                 else {
                                                     soundPoolBeepPontonMode.play(soundIdBeepPontonModeLong, 1, 1, 0, 0, 1);
                                                 }
                                             }
                                         },
                    0,
                    beepTimeIntervalPontonMode
            );
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The listener is detached while paused and reattached in onResume, so subscription
        // callbacks never reach a paused fragment.
        if(subscriptionManager != null) {
            subscriptionManager.setSubscriptionListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.refreshFragment();
        if(subscriptionManager != null) {
            subscriptionManager.setSubscriptionListener(this);
        }
        if(loginSettings.getBoolean("arena_mode", false)) {
            // Arena updates are re-requested at most once here, and only when a location client
            // already exists.
            if(this.fusedLocationClient != null && !arenaFirstRequestLocUpdates) {
                this.requestLocationUpdates();
                arenaFirstRequestLocUpdates = true;
            }
        }

        try {
                   // Missing arguments end in the catch and are ignored.
                   if (this.getArguments().getInt("SHOW_ON_MAP", 0) > 0) {
                        this.showOnMapRequest();
                    }
        }
        catch(Exception exc) {

        }

        try {
            // With no argument the id defaults to 0 and is still passed on.
            int targetPatternID = this.getArguments().getInt("PONTON_TARGET_ID", 0);
            this.selectWaypointInPontonMode(targetPatternID);
        }
        catch(Exception exc) {
        }

        // Ponton mode waits for both location permissions granted while away, and is enabled only
        // on devices with a compass.
        if(noGrantedDetectInPotnon) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if(hasCompass) {
                    enablePontonMode();
                }
                noGrantedDetectInPotnon = false;
            }
        }


    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            sideMenuHome.setVisibility(View.INVISIBLE);
            this.refreshFragment();
            this.setSettingsValues(false);
        }
        // A locked joystick is unlocked whenever visibility changes, whether shown or hidden.
        if(joyStick != null && joyStick.isLock) {
            setUnlockJoystick(true);
        }


    }

}
