/*
 * Represents a named map point with coordinates, detail text, an integer borrado value and an
 * origin flag. Equality and hashing both use only item. Two instances with the same label
 * therefore count as one entry in sets, in map keys and in list lookups, whatever their
 * coordinates.
 */
package com.zalneren.passengerapp.models;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Ubicacion {
    private int id;
    private String item;
    private double lat;
    private double lon;
    private String detalle_punto;
    /**
     * origen and destino are not set by the constructor and stay null until their setters are
     * called.
     */
    private LatLng origen;
    private LatLng destino;
    private int borrado;
    public boolean isOrigin = false;


    public Ubicacion(int id, String item, double lat, double lon, String detalle_punto, int borrado, boolean isOrigin) {

        this.id = id;
        this.item = item;
        this.lat = lat;
        this.lon = lon;
        this.detalle_punto = detalle_punto;
        this.borrado = borrado;
        this.isOrigin = isOrigin;

    }

    public String getDetalle_punto() {
        return detalle_punto;
    }

    public void setDetalle_punto(String detalle_punto) {
        this.detalle_punto = detalle_punto;
    }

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

    public LatLng getDestino() {
        return destino;
    }

    public void setDestino(LatLng destino) {
        this.destino = destino;
    }

    public LatLng getOrigen() {
        return origen;
    }

    public void setOrigen(LatLng origen) {
        this.origen = origen;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Compares only item. The argument is cast without a type check, so passing another type
     * throws ClassCastException, and passing null throws NullPointerException at getItem. A null
     * item on this side also throws.
     */
    @Override
    public boolean equals(Object autocompleteTextView) {
        Ubicacion autocompleteText = (Ubicacion) autocompleteTextView;
        if (this.item.equals(autocompleteText.getItem())) {
            return true;
        }
        return false;

    }

    /**
     * Uses the same item field as equals, so equal objects always hash alike; a null item throws
     * NullPointerException.
     */
    @Override
    public int hashCode() {
        return this.item.hashCode();
    }


    public int getBorrado() {
        return borrado;
    }

    public void setBorrado(int borrado) {
        this.borrado = borrado;
    }
}
