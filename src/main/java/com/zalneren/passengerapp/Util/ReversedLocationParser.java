/*
 * Turns a reverse-geocoding JSON response into one comma-separated address string. The caller
 * fixes at construction which component types to keep and in what order. retrieveReadableAddress
 * walks every result and appends the long_name of each component whose types include a wanted
 * level, skipping text it has already collected. Non-OK statuses yield an empty string, and for
 * quota or denial statuses the optional listener also gets onCantGetPlace with the request code
 * and the original coordinates.
 */
package com.zalneren.passengerapp.Util;

import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtiene una direccion legible a partir de la respuesta de geocodificacion inversa
 * ("results" / "address_components"), usando solo los componentes requeridos.
 */
public class ReversedLocationParser {
    /**
     * Component types to keep, in the order their names should appear. The constructor stores the
     * caller's list by reference, so later changes to that list change what gets parsed.
     */
    private ArrayList<String> requiredComponents = new ArrayList<>();

    /**
     * Constructor de la clase
     *
     * @param requiredComponents tipos de componentes que formaran la direccion
     */
    public ReversedLocationParser(ArrayList<String> requiredComponents) {
        this.requiredComponents = requiredComponents;
    }


    /**
     * Key of the status field in the response, not a status value.
     */
    public static final String status = "status";



    /**
     * Type names matched exactly and case-sensitively against each component's types array.
     */
    public static final String COUNTRY_LEVEL = "country";
    public static final String ADMIN_LEVEL_1 = "administrative_area_level_1";
    public static final String ADMIN_LEVEL_2 = "administrative_area_level_2";
    public static final String LOCALITY_LEVEL = "locality";
    public static final String SUB_LOCALITY_LEVEL = "sublocality";
    public static final String NEIGHBORHOOD_LEVEL = "neighborhood";
    public static final String ROUTE_LEVEL = "route";
    /**
     * Devuelve una direccion legible a partir del JSONObject de geocodificacion inversa
     *
     * @param json JSONObject con "status" y "results"
     * @return direccion separada por comas, o cadena vacia si no se pudo obtener
     * @throws JSONException En caso de que los datos recibidos no se puedan decodificar
     */
    public String retrieveReadableAddress(JSONObject json,int request_code,LatLng latLngOriginal,OnChangeDataAutoComplete listener) throws JSONException {
        String direccion = "";
        if (requiredComponents.isEmpty() || json == null) {
            return "";
        }

        // Status and results are both read before branching, so a response missing either key
        // throws JSONException even when the status is an error.
        String state = json.getString(status);

        JSONArray array = (JSONArray) json.get("results");
        if ("OK".equalsIgnoreCase(state.trim())) {
            for (int c = 0; c < array.length(); c++) {
                JSONArray addressedObjects = array.getJSONObject(c).getJSONArray("address_components");

                for (String level : requiredComponents) {

                    for (int j = 0; j < addressedObjects.length(); j++) {
                        JSONObject addressedObject = addressedObjects.getJSONObject(j);
                        if (getComponentType(addressedObject, level)) {
                            // Skips names already present anywhere in the text; the test is a
                            // substring match, so "Centro" is skipped once "Centro Histórico" has
                            // been added.
                            if (!direccion.contains("" + addressedObject.get("long_name"))) {
                                direccion += addressedObject.getString("long_name") + ", ";
                            }
                        }
                    }
                }
            }
            if (!direccion.isEmpty()) {
                // Drops the trailing ", "; for example "Main St, Town, " becomes "Main St, Town".
                return direccion.substring(0, direccion.length() - 2);
            }

        } else if ("OVER_QUERY_LIMIT".equalsIgnoreCase(state.trim())) {
            Log.e("GOOGLERROR", "Error over limmit");
            if (listener == null)
                return "";
            // Only request codes 0 and 1 reach the listener; any other code just returns empty.
            if(request_code==0)
               listener.onCantGetPlace(0,"OVER_QUERY_LIMIT", latLngOriginal);
            else if(request_code==1)
                listener.onCantGetPlace(1,"OVER_QUERY_LIMIT", latLngOriginal);
            return "";

        } else if ("REQUEST_DENIED".equalsIgnoreCase(state.trim())) {
            Log.e("GOOGLERROR", "Error  denied");
            if (listener == null)
                return "";
            if(request_code==0)
                listener.onCantGetPlace(0,"REQUEST_DENIED",latLngOriginal);
            else if(request_code==1)
                listener.onCantGetPlace(1,"REQUEST_DENIED",latLngOriginal);
            return "";

        } else {
            return "";


        }

        // Reached when the status is OK but no component matched a wanted type.
        return "";
    }



    /**
     * True when the component's types array holds level exactly; throws JSONException if the
     * component has no types array.
     */
    private boolean getComponentType(JSONObject addressedObject, String level) throws JSONException {
        JSONArray jsonArray = addressedObject.getJSONArray("types");
        for (int k = 0; k < jsonArray.length(); k++) {
            if (jsonArray.getString(k).equals(level)) {
                return true;
            }
        }
        return false;
    }

}
