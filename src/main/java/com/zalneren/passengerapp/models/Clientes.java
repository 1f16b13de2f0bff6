/*
 * Gson fills these fields by name; a list missing from the response stays null, so callers of
 * getFavorites and getBlackList get null rather than an empty list.
 */
package com.zalneren.passengerapp.models;

import java.util.List;

/**
 * Respuesta de GET /c1/client: las claves de los conductores favoritos y bloqueados y la ultima
 * carrera del cliente.
 */
public class Clientes {
    private List<String> favorites;
    private List<String> blackList;
    private String rideId;

    public List<String> getFavorites() {
        return favorites;
    }

    public List<String> getBlackList() {
        return blackList;
    }

    public String getRideId() {
        return rideId;
    }
}
