/*
 * Gson fills the three fields by name, so the JSON keys must be lat, lon and distorigin. lat and
 * lon can be overwritten afterwards, but distorigin has no setter and only ever holds the parsed
 * value.
 */
package com.zalneren.passengerapp.models;

/**
 * Posicion del taxi del mensaje "gps" del servidor, leida con Gson: lat, lon y distorigin
 * (metros hasta el origen; 0 si el servidor no la calcula).
 */
public class StructGps {
    private double lat;
    private double lon;
    private float distorigin;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public float getDistorigin() {
        return distorigin;
    }
}
