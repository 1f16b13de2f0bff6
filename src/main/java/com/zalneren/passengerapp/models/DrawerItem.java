/*
 * With no constructor or setters, the private fields get values only by reflection, such as Gson;
 * otherwise item is null and icon 0.
 */
package com.zalneren.passengerapp.models;

/**
 * Una opcion del menu lateral de DrawerListAdapter: su texto y su icono (id de drawable).
 */
public class DrawerItem {
    private String item;
    private int icon;

    public String getItem() {
        return item;
    }

    public int getIcon() {
        return icon;
    }
}
