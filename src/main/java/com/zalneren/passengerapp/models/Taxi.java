/*
 * Holds the data the app keeps about one taxi: driver and vehicle identifiers, display details,
 * position, map marker, images, route endpoints and a fare. compareTo orders taxis by the numeric
 * value in the distancia text, so a list of them can be sorted nearest first. Parcelable support
 * carries only eight string fields between Android components. The two endpoints travel as
 * "lat,lng" strings, and every other field comes back at its Java default.
 */
package com.zalneren.passengerapp.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Taxi implements Comparable<Taxi>, Parcelable {
    String rideid;
    String driverkey;
    String vehiclekey;
    String driver;
    String unit;
    String plate;
    double lat;
    double longitud;
    MarkerView marker;
    Bitmap driverImg;
    Bitmap vehicleImg;
    /**
     * tiempo and distancia are kept as display text; compareTo expects distancia to be a number,
     * optionally followed by "km", with either a comma or a dot as the decimal mark.
     */
    String tiempo;
    String distancia;
    String cedulatxt;
    String imeidevice;
    /**
     * writeToParcel sends these route endpoints only when both are set, so a Taxi with just one of
     * them arrives on the other side with both null.
     */
    LatLng origenlat;
    LatLng destlat;
    String piquera;
    boolean selected;
    private int tarifa;
    String telefono;

    public int getTarifa() {
        return tarifa;
    }

    public void setTarifa(int tarifa) {
        this.tarifa = tarifa;
    }

    public String getRideid() {
        return rideid;
    }

    public void setRideid(String rideid) {
        this.rideid = rideid;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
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

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public Bitmap getDriverImg() {
        return driverImg;
    }

    public void setDriverImg(Bitmap driverImg) {
        this.driverImg = driverImg;
    }

    public Bitmap getVehicleImg() {
        return vehicleImg;
    }

    public void setVehicleImg(Bitmap vehicleImg) {
        this.vehicleImg = vehicleImg;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPiquera() {
        return piquera;
    }

    public void setPiquera(String piquera) {
        this.piquera = piquera;
    }

    public LatLng getOrigenlat() {
        return origenlat;
    }

    public void setOrigenlat(LatLng origenlat) {
        this.origenlat = origenlat;
    }

    public LatLng getDestlat() {
        return destlat;
    }

    public void setDestlat(LatLng destlat) {
        this.destlat = destlat;
    }

    public String getImeidevice() {
        return imeidevice;
    }

    public void setImeidevice(String imeidevice) {
        this.imeidevice = imeidevice;
    }

    public String getDistancia() {
        return distancia;
    }

    public void setDistancia(String distancia) {
        this.distancia = distancia;
    }

    public String getCedulatxt() {
        return cedulatxt;
    }

    public void setCedulatxt(String cedulatxt) {
        this.cedulatxt = cedulatxt;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }


    public String getTiempo() {
        return tiempo;
    }

    public void setTiempo(String tiempo) {
        this.tiempo = tiempo;
    }


    public MarkerView getMarker() {
        return marker;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    /**
     * Stores every argument as given. The parameter order differs from the field order (cedulatxt
     * is second, telefono follows tiempo), so check positions at call sites when adding or moving
     * parameters.
     */
    public Taxi(String driverkey, String cedulatxt, String driver, String unit, String plate, Bitmap driverImg,
                Bitmap vehicleImg, String vehiclekey, String rideid, double lat, double longitud, String tiempo, String telefono,
                String distancia, MarkerView marker, String imeidevice, LatLng origenlat, LatLng destlat,
                String piquera, boolean selected, int tarifa) {
        this.driverkey = driverkey;
        this.driver = driver;
        this.unit = unit;
        this.plate = plate;
        this.driverImg = driverImg;
        this.vehicleImg = vehicleImg;
        this.vehiclekey = vehiclekey;
        this.rideid = rideid;
        this.lat = lat;
        this.longitud = longitud;
        this.tiempo = tiempo;
        this.telefono = telefono;
        this.cedulatxt = cedulatxt;
        this.distancia = distancia;
        this.marker = marker;
        this.imeidevice = imeidevice;
        this.origenlat = origenlat;
        this.destlat = destlat;
        this.piquera = piquera;
        this.selected = selected;
        this.tarifa = tarifa;
    }

    /**
     * Reads exactly the eight strings written by writeToParcel, in the same order, so the two
     * methods must change together. Fields not in that array (lat, longitud, unit, plate,
     * vehiclekey, images, marker, tiempo, imeidevice, piquera, selected, tarifa) keep Java
     * defaults: null, 0 or false.
     */
    public Taxi(Parcel in) {
        String[] data = new String[8];
        in.readStringArray(data);
        this.driverkey = data[0];
        this.driver = data[1];
        this.telefono = data[2];
        this.distancia = data[3];
        this.rideid = data[4];
        this.cedulatxt = data[5];
        // An empty string is written when no coordinates were set
        String origen[] = data[6].split(",");
        // Splitting an empty string yields one empty element, so the length check sends it to
        // null. "10.5,-66.9" splits into two parts and becomes LatLng(10.5, -66.9).
        if (origen.length > 1 && origen[0] != null && origen[1] != null) {
            this.origenlat = new LatLng(Double.parseDouble(origen[0]), Double.parseDouble(origen[1]));
        } else {
            this.origenlat = null;
        }
        // Same "lat,lng" format and empty-string rule as the origin above.
        String destino[] = data[7].split(",");
        if (destino.length > 1 && destino[0] != null && destino[1] != null) {
            this.destlat = new LatLng(Double.parseDouble(destino[0]), Double.parseDouble(destino[1]));
        } else {
            this.destlat = null;
        }
    }

    /**
     * Sorts ascending by distance: it strips "km", turns decimal commas into dots, parses both
     * values and compares them. Example: "3,2 km" against "10km" gives "3.2 " (parseDouble ignores
     * surrounding whitespace) versus "10", so 3.2 < 10 and the result is -1. A null distancia
     * throws NullPointerException, and non-numeric text throws NumberFormatException, which aborts
     * a sort.
     */
    @Override
    public int compareTo(Taxi t) {

        // This rewrites the stored field itself, so after any comparison getDistancia returns the
        // dotted form, for example "3.2 km" instead of "3,2 km".
        if(this.distancia.contains(",")){
            distancia = this.distancia.replace(",",".");
        }

        //Quitar el texto km
        String distanciaLocal = this.distancia.replace("km","");
        String compararDistanciaLocal = t.distancia.replace("km","");

        if(distanciaLocal.contains(",")){
            distanciaLocal = distanciaLocal.replace(",",".");
        }
        // The other taxi's text is converted only in this local copy; t.distancia itself is left
        // unchanged.
        if(compararDistanciaLocal.contains(",")){
            compararDistanciaLocal = compararDistanciaLocal.replace(",",".");
        }

        double distancia = Double.parseDouble(distanciaLocal);

        double distanciaCompara = Double.parseDouble(compararDistanciaLocal);

        System.out.println("distancia local " + distancia);
        System.out.println("distancia local " + distanciaCompara);

        // Only the sign is returned. Equal distances give 0, and Collections.sort, being stable,
        // keeps such taxis in their existing order.
        if(distancia > distanciaCompara){
            return 1;
        }else if(distancia < distanciaCompara){
            return -1;
        }else{
            return 0;
        }
    }

    /**
     * 0 means the flattened contents carry no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both endpoints are written only when both are non-null; otherwise both go out as empty
        // strings, which Taxi(Parcel) turns back into null. Each is joined as "lat,lng" using
        // Double's default text form.
        String origen = "", destino = "";
        if (this.origenlat != null && this.destlat != null) {
            origen = String.valueOf(this.origenlat.getLatitude() + "," + this.origenlat.getLongitude());
            destino = String.valueOf(this.destlat.getLatitude() + "," + this.destlat.getLongitude());
        }
        // The array order defines indices 0 to 7 as read by Taxi(Parcel).
        dest.writeStringArray(new String[]{this.driverkey,
                this.driver,
                this.telefono,
                this.distancia,
                this.rideid,
                this.cedulatxt,
                origen,
                destino
        });
    }

    /**
     * Android looks up this static CREATOR field to rebuild Taxi objects from a Parcel.
     * createFromParcel delegates to Taxi(Parcel), and newArray allocates typed arrays.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Taxi createFromParcel(Parcel in) {
            return new Taxi(in);
        }

        public Taxi[] newArray(int size) {
            return new Taxi[size];
        }
    };
}
