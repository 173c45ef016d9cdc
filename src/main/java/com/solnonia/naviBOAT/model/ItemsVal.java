package com.solnonia.naviBOAT.model;

/**
 * A spinner entry: the id sent to the device and the label shown (toString).
 */
public class ItemsVal {
    private Integer id;
    private String name;

    public ItemsVal(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
