/*
 * Holds one past ride: driver and vehicle keys, names, pickup and drop-off text, origin and
 * destination coordinates, distance and cost, with getters and setters for most fields. It can
 * travel in a Parcel, but only eight values go through: driverkey, nombre, the two descriptions,
 * rideid, fotodriver and both coordinates. Each coordinate is flattened to a "lat,lng" string.
 * Every other field comes back null or 0 after unparceling.
 */
package com.zalneren.passengerapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class HistorialCarreras implements Parcelable {
    int cont;
    String driverkey,fotodriver,nombre,driver,unit,vehiclekey,rideid,
            pickup,descripcionOrigen,descripxiondestino,dropoff,nombrepiquera,Result,distancia; private LatLng origenlat; LatLng destinolat;
    /**
     * Exposed as getMcost and setMcost, and set from the constructor's last argument.
     */
    int Cost;
    public LatLng getOrigenlat() {
        return origenlat;
    }

    public void setOrigenlat(LatLng origenlat) {
        this.origenlat = origenlat;
    }

    public String getNombrepiquera() {
        return nombrepiquera;
    }

    public void setNombrepiquera(String nombrepiquera) {
        this.nombrepiquera = nombrepiquera;
    }

    public String getRideid() {
        return rideid;
    }

    public void setRideid(String rideid) {
        this.rideid = rideid;
    }

    public String getDriverkey() {
        return driverkey;
    }

    public void setDriverkey(String driverkey) {
        this.driverkey = driverkey;
    }

    public String getVehiclekey() {
        return vehiclekey;
    }

    public void setVehiclekey(String vehiclekey) {
        this.vehiclekey = vehiclekey;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getFotodriver() {
        return fotodriver;
    }

    public void setFotodriver(String fotodriver) {
        this.fotodriver = fotodriver;
    }

    public LatLng getDestinolat() {
        return destinolat;
    }

    public void setDestinolat(LatLng destinolat) {
        this.destinolat = destinolat;
    }

    public String getPickup() {
        return pickup;
    }

    public void setPickup(String pickup) {
        this.pickup = pickup;
    }

    public String getDescripcionOrigen() {
        return descripcionOrigen;
    }

    public void setDescripcionOrigen(String descripcionOrigen) {
        this.descripcionOrigen = descripcionOrigen;
    }

    public String getDescripxiondestino() {
        return descripxiondestino;
    }

    public void setDescripxiondestino(String descripxiondestino) {
        this.descripxiondestino = descripxiondestino;
    }

    public String getDropoff() {
        return dropoff;
    }

    public void setDropoff(String dropoff) {
        this.dropoff = dropoff;
    }

    public String getResult() {
        return Result;
    }

    public void setResult(String result) {
        Result = result;
    }

    public int getMcost() {
        return Cost;
    }

    public void setMcost(int mcost) {
        this.Cost = mcost;
    }

    /**
     * Sets every field passed in. driver, Result and cont are not set here and keep their defaults
     * of null or 0.
     */
    public HistorialCarreras( String driverkey, String fotodriver, String nombre, String unit, String vehiclekey,   String rideid, String pickup, String descripcionOrigen, String descripxiondestino, String dropoff, LatLng origenlat, LatLng destinolat, String nombrepiquera,String distancia,int cost) {

        this.driverkey=driverkey;
        this.fotodriver=fotodriver;
        this.nombre=nombre;
        this.unit=unit;
        this.vehiclekey=vehiclekey;
        this.rideid=rideid;
        this.pickup=pickup;
        this.descripcionOrigen = descripcionOrigen;
        this.descripxiondestino = descripxiondestino;
        this.dropoff = dropoff;
        this.origenlat = origenlat;
        this.destinolat = destinolat;
        this.nombrepiquera=nombrepiquera;
        this.distancia= distancia;
        this.Cost=cost;
    }

    /**
     * Reads back what writeToParcel wrote, as eight strings in the same order.
     */
    public HistorialCarreras(Parcel in)
    {
        // readStringArray fills an array the caller sizes, so its length must equal the eight
        // strings written.
        String []data= new String[8];
        in.readStringArray(data);
        this.driverkey=data[0];
        this.nombre=data[1];
        this.descripcionOrigen=data[2];
        this.descripxiondestino=data[3];
        this.rideid=data[4];
        this.fotodriver=data[5];
        // Rebuilds the origin from its "lat,lng" text. For example, "18.47,-69.89" splits into
        // 18.47 and -69.89. Text without a comma throws ArrayIndexOutOfBoundsException, and a
        // non-number throws NumberFormatException.
        String [] myPickupSplit=data[6].split(",");
        this.origenlat= new LatLng(Double.parseDouble(myPickupSplit[0]),
                Double.parseDouble(myPickupSplit[1]));
        String [] myDestinoSplit=data[7].split(",");
        this.destinolat=new LatLng(Double.parseDouble(myDestinoSplit[0]),
                Double.parseDouble(myDestinoSplit[1]));
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // origenlat and destinolat must both be non-null here, since their coordinates are read.
        // The order of this array is the contract with the Parcel constructor, so changing one
        // side without the other shifts every field.
        dest.writeStringArray(new String[]{this.driverkey,this.nombre, this.descripcionOrigen,
        descripxiondestino,this.rideid,fotodriver,String.valueOf(this.origenlat.getLatitude()+","+origenlat.getLongitude()),
         String.valueOf(destinolat.getLatitude()+","+destinolat.getLongitude())});


    }

    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR=new Parcelable.Creator()
    {
        @Override
        public HistorialCarreras createFromParcel(Parcel parcel) {
            return new HistorialCarreras(parcel);
        }

        @Override
        public HistorialCarreras[] newArray(int i) {
            // Returns an array of the requested size with every slot null, as Parcelable.Creator
            // expects.
            return new HistorialCarreras[i];
        }
    };
}
