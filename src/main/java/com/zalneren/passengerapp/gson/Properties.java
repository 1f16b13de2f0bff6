/*
 * Descriptive attributes of a place; every string defaults to empty, confidence to -1.0 and
 * distance to 0, so a new instance holds no null field.
 */
package com.zalneren.passengerapp.gson;

public class Properties {
    public String id = "";
    public String gid = "";
    public String name = "";
    public String country_a = "";
    public String country = "";
    public String region = "";
    public String region_a = "";
    public String county = "";
    public String localadmin = "";
    public String locality = "";
    public String neighbourhood = "";
    public Double confidence = -1.0;
    public String label = "";
    public String layer = "";
    public String street = "";
    public double distance = 0;
}
