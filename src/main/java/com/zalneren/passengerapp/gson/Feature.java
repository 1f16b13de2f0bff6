/*
 * Pairs a feature's geometry with its descriptive properties; both fields public.
 */
package com.zalneren.passengerapp.gson;

public class Feature {
    public Geometry geometry;
    public Properties properties;


}
