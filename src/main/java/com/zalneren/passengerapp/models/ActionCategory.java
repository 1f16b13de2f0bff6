/*
 * Three argument-less callbacks reporting how obtaining a category ended.
 */
package com.zalneren.passengerapp.models;

public interface ActionCategory {
    void onGetDataCategory();
    void onNotChangedCategory();
    void onCantGetCategory();
}
