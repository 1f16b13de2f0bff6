/*
 * Gson fills features by name; when the answer has no such field it stays null.
 */
package com.zalneren.passengerapp.gson;

import java.util.List;

/**
 * Gson model for the reverse-geocode answer: its list of features.
 */
public class Result {
    public List<Feature> features;

    public List<Feature> getFeatures() {
        return features;
    }
}
