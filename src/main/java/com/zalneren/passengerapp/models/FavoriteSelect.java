/*
 * Pairs a driver key with a checked flag; the constructor sets both, and either can be read or
 * changed through the getters and setters or the public fields.
 */
package com.zalneren.passengerapp.models;

public class FavoriteSelect {
    public String driverKey;
    public boolean checked;
    public FavoriteSelect(String driverKey,boolean checked){
        this.driverKey=driverKey;
        this.checked=checked;
    }
    public String getDriverKey() {
        return driverKey;
    }

    public void setDriverKey(String driverKey) {
        this.driverKey = driverKey;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }


}
