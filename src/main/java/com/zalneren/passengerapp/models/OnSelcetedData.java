/*
 * Callbacks that report a taxi the user picked, or one being previewed under a request code.
 */
package com.zalneren.passengerapp.models;

public interface OnSelcetedData {
    public void onSelectedDataForUser(Taxi newTaxi);
    public void onPreviewDataSelected(Taxi mTaxiSelected, int requestCode);
}
