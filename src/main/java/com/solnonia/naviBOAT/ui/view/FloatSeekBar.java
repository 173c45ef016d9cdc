package com.solnonia.naviBOAT.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The seek bar of the joystick sensitivity in Settings, which runs from -5 to 5 (setMin/setMax).
 */
public class FloatSeekBar extends SeekBar {

    public FloatSeekBar(Context context) {
        super(context);
    }

    public FloatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
