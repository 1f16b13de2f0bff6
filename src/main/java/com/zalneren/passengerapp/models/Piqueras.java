/*
 * Built through the constructor, and only checked can change afterwards, through setChecked.
 * category is stored, and saved by Gson with the rest, but has no getter here.
 */
package com.zalneren.passengerapp.models;

/**
 * Una piquera (grupo de taxis) de GET /c1/accounts: su nombre ("Name"), su id ("K"), la
 * categoria y si el usuario la marco. Se guarda en preferencias como lista con Gson.
 */
public class Piqueras {
    private String nombre;
    private String id;
    private boolean checked;
    private int category;

    public Piqueras(String nombre, String id, boolean checked, int category) {
        this.nombre = nombre;
        this.id = id;
        this.checked = checked;
        this.category = category;
    }

    public String getNombre() {
        return nombre;
    }

    public String getId() {
        return id;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
