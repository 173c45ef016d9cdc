package com.solnonia.naviBOAT.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * On-screen joystick drawn into a given pad layout: a stick image that follows the finger inside
 * a circle around the pad's centre. The position is read as getX() (right +) and getY() (up +),
 * each from -25 to 25 at the circle's edge, and as one of four directions.
 * The circle's radius is half the pad's smaller side less the offset. On release the stick
 * returns to the centre unless isLock is set, so a locked stick keeps its last position.
 */
public class JoyStick {

    public static final int STICK_NONE = 0;
    public static final int STICK_UP = 1;
    public static final int STICK_RIGHT = 3;
    public static final int STICK_DOWN = 5;
    public static final int STICK_LEFT = 7;

    private static final int MAX_VALUE = 25;

    public boolean isLock = false;

    private final ImageView stick;
    private int layoutWidth;
    private int layoutHeight;
    private int offset = 0;
    private int minimumDistance = 0;
    private float centerX;
    private float centerY;
    private float posX;
    private float posY;

    public JoyStick(Context context, ViewGroup layout, int stickRes) {
        this.stick = new ImageView(context);
        stick.setImageResource(stickRes);
        stick.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(stick, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutWidth = layout.getWidth();
        layoutHeight = layout.getHeight();
    }

    public void setStickSize(int width, int height) {
        ViewGroup.LayoutParams params = stick.getLayoutParams();
        params.width = width;
        params.height = height;
        stick.setLayoutParams(params);
    }

    public void setLayoutSize(int width, int height) {
        layoutWidth = width;
        layoutHeight = height;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * A touch nearer the centre than this many pixels counts as the centre.
     */
    public void setMinimumDistance(int minimumDistance) {
        this.minimumDistance = minimumDistance;
    }

    public void setStick(int stickRes) {
        stick.setImageResource(stickRes);
    }

    /**
     * Takes (x, y) in the pad as the centre and puts the stick there.
     */
    public void drawStickCenter(float x, float y) {
        centerX = x;
        centerY = y;
        setCenter();
    }

    public void setCenter() {
        posX = 0;
        posY = 0;
        place();
    }

    /**
     * Follows a touch on the pad: down and move put the stick under the finger, held inside the
     * circle; up recentres it unless locked.
     */
    public void drawStick(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (!isLock) {
                setCenter();
            }
            return;
        }
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        double distance = Math.hypot(dx, dy);
        float radius = radius();
        if (distance <= minimumDistance) {
            dx = 0;
            dy = 0;
        } else if (distance > radius) {
            dx = (float) (dx * radius / distance);
            dy = (float) (dy * radius / distance);
        }
        posX = dx;
        posY = dy;
        place();
    }

    public int getX() {
        return Math.round(posX / radius() * MAX_VALUE);
    }

    public int getY() {
        return Math.round(-posY / radius() * MAX_VALUE);
    }

    /**
     * The axis the stick is pushed along furthest; STICK_NONE at the centre.
     */
    public int get4Direction() {
        if (posX == 0 && posY == 0) {
            return STICK_NONE;
        }
        if (Math.abs(posX) > Math.abs(posY)) {
            return posX > 0 ? STICK_RIGHT : STICK_LEFT;
        }
        return posY < 0 ? STICK_UP : STICK_DOWN;
    }

    private float radius() {
        return Math.max(1, Math.min(layoutWidth, layoutHeight) / 2f - offset);
    }

    private void place() {
        ViewGroup.LayoutParams params = stick.getLayoutParams();
        int width = params.width > 0 ? params.width : stick.getDrawable() == null ? 0 : stick.getDrawable().getIntrinsicWidth();
        int height = params.height > 0 ? params.height : stick.getDrawable() == null ? 0 : stick.getDrawable().getIntrinsicHeight();
        stick.setX(centerX + posX - width / 2f);
        stick.setY(centerY + posY - height / 2f);
    }
}
