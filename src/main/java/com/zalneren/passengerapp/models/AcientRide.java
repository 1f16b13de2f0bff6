/*
 * Plain data record of a ride, mapped to and from JSON by Gson through the SerializedName key on
 * each field, with a getter and setter per field. Java field names differ from the JSON keys, so
 * renaming a field is harmless, but changing a key string breaks the mapping. Fields are
 * package-private, so code in the models package can also reach them directly.
 */
package com.zalneren.passengerapp.models;

import com.google.gson.annotations.SerializedName;

public class AcientRide {

    /**
     * Keys missing from the JSON leave fields at Java defaults when Gson builds the object: null
     * for strings, 0 for numbers and false for retry.
     */
    @SerializedName("RideId")
    String rideId;

    /**
     * Coordinates are floats with about seven significant digits; near 100 degrees one float step
     * is 2^-17, roughly 7.6e-6 degrees, under a metre.
     */
    @SerializedName("Olat")
    float pickupLatitude;

    @SerializedName("Olon")
    float pickupLongitude;

    @SerializedName("Onote")
    String pickupNote;

    @SerializedName("Dlat")
    float dropoffLatitude;

    @SerializedName("Dlon")
    float dropoffLongitude;

    @SerializedName("Dnote")
    String dropoffNote;

    @SerializedName("Passengers")
    int passengersCount;

    @SerializedName("Kind")
    int kind;

    /**
     * Distance and the money fields are whole ints; a fractional value in the JSON fails to parse
     * into them.
     */
    @SerializedName("Dist")
    int distance;

    @SerializedName("Cost")
    int rideCost;

    /**
     * EstCost and Cost are separate fields; nothing here derives one from the other or sums tolls,
     * adjustment and tip.
     */
    @SerializedName("EstCost")
    int estimatedCost;

    @SerializedName("Tolls")
    int tolls;

    @SerializedName("CostAdj")
    int costAdjust;

    @SerializedName("Tip")
    int tip;

    @SerializedName("Notes")
    String note;

    @SerializedName("Result")
    String result;

    @SerializedName("Retry")
    boolean retry;

    @SerializedName("Responded")
    int responded;

    @SerializedName("Reconnects")
    int reconnects;

    @SerializedName("Zone")
    String zone;

    /**
     * Accessors only read or write the field; there is no validation, copying or conversion, and
     * string setters accept null.
     */
    public String getRideId() {
        return rideId;
    }

    public void setRideId(String rideId) {
        this.rideId = rideId;
    }

    public float getPickupLatitude() {
        return pickupLatitude;
    }

    public void setPickupLatitude(float pickupLatitude) {
        this.pickupLatitude = pickupLatitude;
    }

    public float getPickupLongitude() {
        return pickupLongitude;
    }

    public void setPickupLongitude(float pickupLongitude) {
        this.pickupLongitude = pickupLongitude;
    }

    public String getPickupNote() {
        return pickupNote;
    }

    public void setPickupNote(String pickupNote) {
        this.pickupNote = pickupNote;
    }

    public float getDropoffLatitude() {
        return dropoffLatitude;
    }

    public void setDropoffLatitude(float dropoffLatitude) {
        this.dropoffLatitude = dropoffLatitude;
    }

    public float getDropoffLongitude() {
        return dropoffLongitude;
    }

    public void setDropoffLongitude(float dropoffLongitude) {
        this.dropoffLongitude = dropoffLongitude;
    }

    public String getDropoffNote() {
        return dropoffNote;
    }

    public void setDropoffNote(String dropoffNote) {
        this.dropoffNote = dropoffNote;
    }

    public int getPassengersCount() {
        return passengersCount;
    }

    public void setPassengersCount(int passengersCount) {
        this.passengersCount = passengersCount;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getRideCost() {
        return rideCost;
    }

    public void setRideCost(int rideCost) {
        this.rideCost = rideCost;
    }

    public int getEstimatedCost() {
        return estimatedCost;
    }

    public void setEstimatedCost(int estimatedCost) {
        this.estimatedCost = estimatedCost;
    }

    public int getTolls() {
        return tolls;
    }

    public void setTolls(int tolls) {
        this.tolls = tolls;
    }

    public int getCostAdjust() {
        return costAdjust;
    }

    public void setCostAdjust(int costAdjust) {
        this.costAdjust = costAdjust;
    }

    public int getTip() {
        return tip;
    }

    public void setTip(int tip) {
        this.tip = tip;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public int getResponded() {
        return responded;
    }

    public void setResponded(int responded) {
        this.responded = responded;
    }

    public int getReconnects() {
        return reconnects;
    }

    public void setReconnects(int reconnects) {
        this.reconnects = reconnects;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }
}
