/*
 * Holds a place's description, id and map position. toString returns only the description, so any
 * list that prints the object shows that text.
 */
package com.zalneren.passengerapp;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MyPlaces {

    public LatLng loc;
    public String placeid;
    public String desc;


    public MyPlaces(String desc, String placeid, LatLng objloc) {
        this.loc = objloc;
        this.placeid = placeid;
        this.desc = desc;
    }

    @Override
    public String toString() {
        return  desc;

    }

    public LatLng toLatLng() {
        return loc;

    }

    public String toPlaceid() {
        return placeid;

    }
}
