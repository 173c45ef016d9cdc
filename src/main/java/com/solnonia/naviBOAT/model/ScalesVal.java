package com.solnonia.naviBOAT.model;

/**
 * One value of the receiver's config: its section (e.g. "esc"), its name (e.g. "min") and the
 * current value.
 */
public class ScalesVal {
    private String section;
    private String name;
    private int currentValue;

    public ScalesVal(String section, String name, int currentValue) {
        this.section = section;
        this.name = name;
        this.currentValue = currentValue;
    }

    public String getSection() {
        return section;
    }

    public String getName() {
        return name;
    }

    public int getCurrentValue() {
        return currentValue;
    }
}
