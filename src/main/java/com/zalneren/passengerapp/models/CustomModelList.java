/*
 * Bundles a list of Ubicacion items with an integer lastupdate value; the constructor keeps the
 * given list itself, not a copy.
 */
package com.zalneren.passengerapp.models;

import java.util.ArrayList;

public class CustomModelList {
    int lastupdate;
    ArrayList<Ubicacion> items;

    public CustomModelList(ArrayList<Ubicacion> list, int time){
        this.lastupdate= time;
        this.items=list;
    }
    public int getLastupdate() {
        return lastupdate;
    }

    public void setLastupdate(int lastupdate) {
        this.lastupdate = lastupdate;
    }

    public ArrayList<Ubicacion> getItems() {
        return items;
    }

    public void setItems(ArrayList<Ubicacion> items) {
        this.items = items;
    }


}
