/*
 * Unit checks, run under Robolectric, of helper rules: RSSI values mapped to bar levels, SHA-1 hex
 * digests, a JoyStick driven by synthetic touch events, and the LocationUtil DMS strings parsed
 * back to decimal degrees. Each test stands alone; only the joystick test relies on call order,
 * since each touch moves the stick from where the last one left it.
 */
package com.solnonia.naviBOAT.utils;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.solnonia.naviBOAT.R;
import com.solnonia.naviBOAT.ui.view.JoyStick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the screens' jobs rest on: RSSI bars, the SHA-1 of exported points, the joystick's
 * directions and values, and the DMS fields of AddPointActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * The tested Global methods run here with no Context.
     */
    private final Global global = new Global(null);

    @Test
    public void rssiLevelsChangeAtEachBoundary() {
        // Pairs of {rssi, expected level}: levels step down from 5 to 0 just past 50, 60, 70, 80
        // and 90, so -85 giving 1 shows the sign is ignored.
        int[][] cases = {{0, 0}, {30, 5}, {50, 5}, {51, 4}, {60, 4}, {61, 3}, {70, 3}, {71, 2},
                {80, 2}, {81, 1}, {90, 1}, {91, 0}, {120, 0}, {-40, 5}, {-85, 1}};
        for (int[] c : cases) {
            assertEquals("rssi " + c[0], c[1], global.getRssiLevel(c[0]));
        }
    }

    @Test
    public void sha1IsLowercaseHexOfUtf8() {
        // These are the standard SHA-1 digests of "abc" and of empty input.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", global.stringToSHA1("abc"));
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", global.stringToSHA1(""));
        // Non-ASCII input still gives 40 hex characters, the 20-byte digest.
        assertEquals(40, global.stringToSHA1("żółw").length());
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down and event times are zero and there is no meta state, which the stick does not need.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void joystickGivesFourDirectionsAndScaledValues() {
        FrameLayout pad = new FrameLayout(RuntimeEnvironment.getApplication());
        JoyStick stick = new JoyStick(RuntimeEnvironment.getApplication(), pad, R.drawable.stick);
        stick.setLayoutSize(600, 600);
        stick.setOffset(120); // travel radius 180 px around (300, 300)
        stick.setMinimumDistance(0);
        stick.drawStickCenter(300, 300);
        assertEquals(JoyStick.STICK_NONE, stick.get4Direction());

        stick.drawStick(touch(MotionEvent.ACTION_DOWN, 300, 100)); // past the edge: held at 25
        assertEquals(JoyStick.STICK_UP, stick.get4Direction());
        assertEquals(0, stick.getX());
        assertEquals(25, stick.getY());

        // The offset is 90 right and 20 down out of 180, so 90/180*25 = 12.5 gives 13, and
        // 20/180*25 ≈ 2.8 gives -3 because up is positive.
        stick.drawStick(touch(MotionEvent.ACTION_MOVE, 390, 320)); // half way right, a little down
        assertEquals(JoyStick.STICK_RIGHT, stick.get4Direction());
        assertEquals(13, stick.getX());
        assertEquals(-3, stick.getY());

        stick.drawStick(touch(MotionEvent.ACTION_MOVE, 300, 480));
        assertEquals(JoyStick.STICK_DOWN, stick.get4Direction());
        assertEquals(-25, stick.getY());

        stick.drawStick(touch(MotionEvent.ACTION_MOVE, 0, 300));
        assertEquals(JoyStick.STICK_LEFT, stick.get4Direction());
        assertEquals(-25, stick.getX());

        stick.drawStick(touch(MotionEvent.ACTION_UP, 0, 300)); // release recentres
        assertEquals(JoyStick.STICK_NONE, stick.get4Direction());
        assertEquals(0, stick.getX());

        // The stick is moved up before locking so the locked release has a position to keep.
        stick.drawStick(touch(MotionEvent.ACTION_MOVE, 300, 100));
        stick.isLock = true;
        stick.drawStick(touch(MotionEvent.ACTION_UP, 300, 100)); // a locked stick stays
        assertEquals(JoyStick.STICK_UP, stick.get4Direction());
        assertEquals(25, stick.getY());
        // With the lock still set, only setCenter brings the stick back.
        stick.setCenter();
        assertEquals(0, stick.getY());
    }

    /**
     * The DMS fields are filled from the DD value and parsed back the way AddPointActivity does.
     */
    @Test
    public void dmsPartsRoundTripThroughAddPointParsing() {
        assertEquals("54", LocationUtil.getDegrees(54.36));
        assertEquals("21", LocationUtil.getMinutes(54.36));
        assertEquals("36.0000", LocationUtil.getSeconds(54.36));
        assertEquals("-54", LocationUtil.getDegrees(-54.36));

        double[] values = {54.36, -54.36, 50.806265, 19.08102, -122.4194155, 179.9999999, 3.0};
        for (double value : values) {
            double degrees = Double.parseDouble(LocationUtil.getDegrees(value));
            double minutes = Double.parseDouble(LocationUtil.getMinutes(value));
            double seconds = Double.parseDouble(LocationUtil.getSeconds(value));
            // Minutes and seconds are treated as unsigned; the sign comes from the degrees, so
            // -54.36 becomes -(54 + 21/60 + 36/3600).
            double back = Math.signum(degrees) * (Math.abs(degrees) + minutes / 60 + seconds / 3600);
            assertEquals("coordinate " + value, value, back, 1e-7);
        }
    }
}
