/*
 * Holds a name and an integer id; the constructor's flag and icon arguments are not stored.
 */
package com.zalneren.passengerapp.models;

public class TipoVehiculo {

    public String name;
    public int id;

    public TipoVehiculo(String name, boolean flag, String icon, int id) {
        super();
        this.name = name;
        this.id = id;
    }
}
