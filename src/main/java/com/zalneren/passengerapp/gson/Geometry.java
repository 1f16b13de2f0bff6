/*
 * Geometry type name and coordinate list, which starts empty rather than null.
 */
package com.zalneren.passengerapp.gson;

import java.util.ArrayList;
import java.util.List;

public class Geometry {

    public String type;
    public List<Double> coordinates = new ArrayList<>();

}
