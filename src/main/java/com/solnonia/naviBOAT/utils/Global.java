package com.solnonia.naviBOAT.utils;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;

import com.google.android.gms.maps.model.LatLng;
import com.solnonia.naviBOAT.R;
import com.tapadoo.alerter.Alerter;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * App-wide values: the server addresses, the last known home and boat positions, and the small
 * helpers the screens share (tablet check, RSSI bars, banners, SHA-1).
 */
public class Global {

    /**
     * The backend is this machine's server stand-in (stubs/server). Its address is a setting:
     * -Dnaviboat.server=http://127.0.0.1:PORT, with 127.0.0.1:8585 as the default.
     */
    public static final String serverBase = System.getProperty("naviboat.server", "http://127.0.0.1:8585");
    public static String apiUrl = serverBase + "/api/";
    public static String apiArenaUrl = serverBase + "/arena/";
    public static String apiSubscriptionsUrl = serverBase + "/subs/";
    public static String apiUpdatesUrl = serverBase + "/updates/";

    /**
     * Placeholders named after what they are; the subscription service refuses them.
     */
    public final String apiSubsUsersToken = "stand-in-subs-users-token";
    public final String apiUpdateKey = "stand-in-update-key";
    public final String apiUpdateToken = "stand-in-update-token";
    public final String queryUpdate = "firmware";

    /**
     * The home waypoint (id 1) and the boat's last GPS fix; null while unknown.
     */
    public static LatLng homeCoordinates;
    public static LatLng actCoordinates;

    /**
     * The context may be null (two adapters pass an unset field); only the helpers read it.
     * The banners need it to be an Activity.
     */
    private final Context context;

    public Global(Context context) {
        this.context = context;
    }

    /**
     * The interface chosen in Settings (BaseSettings "device_type": 1 phone, 2 tablet), else the screen's size.
     */
    public boolean isTablet() {
        int deviceType = context.getSharedPreferences("BaseSettings", Context.MODE_PRIVATE).getInt("device_type", 0);
        if (deviceType != 0) {
            return deviceType == 2;
        }
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Maps the link RSSI from the pong to 0..5 bars. The value is the signal in dBm, sent with or
     * without its minus sign: 40 and -40 both mean -40 dBm. 0 means no reading.
     * Bars: up to 50 → 5, 60 → 4, 70 → 3, 80 → 2, 90 → 1, weaker → 0.
     */
    public int getRssiLevel(Integer rssi) {
        int dbm = Math.abs(rssi);
        if (dbm == 0) return 0;
        if (dbm <= 50) return 5;
        if (dbm <= 60) return 4;
        if (dbm <= 70) return 3;
        if (dbm <= 80) return 2;
        if (dbm <= 90) return 1;
        return 0;
    }

    public void showAlertWarn(String title, String text) {
        Alerter.create((Activity) context)
                .setTitle(title)
                .setText(text)
                .setBackgroundColorRes(R.color.color_light_orange)
                .show();
    }

    public void showAlertSuccess(String title, String text, int durationMs) {
        Alerter.create((Activity) context)
                .setTitle(title)
                .setText(text)
                .setBackgroundColorRes(R.color.alert_success)
                .setDuration(durationMs)
                .show();
    }

    /**
     * The naviLOCK banner at the bottom of the screen. Callers run it from timer threads, so it is
     * posted to the activity's UI thread. sound adds a short beep.
     */
    public void showNaviAlert(final Activity activity, final String title, final String text, final Boolean sound) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Alerter.create(activity)
                        .setTitle(title)
                        .setText(text)
                        .setContentGravity(Gravity.BOTTOM)
                        .setBackgroundColorRes(R.color.color_light_orange)
                        .show();
                if (sound) {
                    MediaPlayer beep = MediaPlayer.create(activity, R.raw.ponton_beep_short);
                    if (beep != null) {
                        beep.setOnCompletionListener(MediaPlayer::release);
                        beep.start();
                    }
                }
            }
        });
    }

    /**
     * SHA-1 of the UTF-8 bytes as 40 lowercase hex digits.
     */
    public String stringToSHA1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
