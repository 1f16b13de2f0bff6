/*
 * Holds one driver key, which is set after construction through the public field.
 */
package com.zalneren.passengerapp.models;

public class DriverDelete {

   public String driver_key;

    public DriverDelete(){

    }
}
