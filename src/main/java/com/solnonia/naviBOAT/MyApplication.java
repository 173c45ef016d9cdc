package com.solnonia.naviBOAT;

import android.app.Application;

import com.solnonia.naviBOAT.model.PlaneItem;

import java.util.ArrayList;

/**
 * The application: holds the plan shared by the map, the plan list and the points screens, and the app mode.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    public ArrayList<PlaneItem> planeItemsList = new ArrayList<>();
    public boolean isBackPointsAdded;

    /** 1 plan mode, 2 ponton mode. */
    private int appMode = 1;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public int getAppMode() {
        return appMode;
    }

    public void setAppMode(int appMode) {
        this.appMode = appMode;
    }
}
