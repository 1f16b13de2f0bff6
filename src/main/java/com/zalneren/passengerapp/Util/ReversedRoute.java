/*
 * Builds a comma-separated text from a directions JSON response. For every route it scans the
 * objects in that route's legs array. For each required type in order, it appends the long_name of
 * each leg whose types array contains that type, skipping text already present. Non-OK statuses
 * return an empty string, and for quota or denial statuses the optional listener also receives
 * onCantGetPlace with the request code and the original coordinates.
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
 * Obtiene un texto legible a partir de la respuesta de una ruta ("routes" / "legs"),
 * usando solo los componentes requeridos.
 */
public class ReversedRoute {
    /**
     * Wanted types in output order; the constructor stores the caller's list itself, not a copy.
     */
    private ArrayList<String> requiredComponents = new ArrayList<>();

    /**
     * Constructor de la clase
     *
     * @param requiredComponents tipos de componentes que formaran el texto
     */
    public ReversedRoute(ArrayList<String> requiredComponents) {
        this.requiredComponents = requiredComponents;
    }


    /**
     * Key of the status field in the response.
     */
    public static final String status = "status";
    /**
     * Type names compared exactly against each leg's types entries; LEGS names the array key,
     * while parsing uses the literal "legs".
     */
    public static final String ADMIN_LEVEL_1 = "administrative_area_level_1";
    public static final String ADMIN_LEVEL_2 = "administrative_area_level_2";
    public static final String LOCALITY_LEVEL = "locality";
    public static final String SUB_LOCALITY_LEVEL = "sublocality";
    public static final String NEIGHBORHOOD_LEVEL = "neighborhood";
    public static final String ROUTE_LEVEL = "route";
    public static final String LEGS="legs";
    /**
     * Devuelve un texto legible a partir del JSONObject de la ruta
     *
     * @param jsonGoogleDirections JSONObject con "status" y "routes"
     * @return texto separado por comas, o cadena vacia si no se pudo obtener
     * @throws JSONException En caso de que los datos recibidos no se puedan decodificar
     */
    public String retrieveReadableRoute(JSONObject jsonGoogleDirections,int request_code,LatLng latLngOriginal,OnChangeDataAutoComplete listener) throws JSONException {
        String direccion = "";
        if (requiredComponents.isEmpty() || jsonGoogleDirections == null) {
            return "";
        }

        // Both keys are read before the status is checked, so a response lacking status or routes
        // throws JSONException whatever its status.
        String state = jsonGoogleDirections.getString(status);

        JSONArray array = (JSONArray) jsonGoogleDirections.get("routes");
        if ("OK".equalsIgnoreCase(state.trim())) {
            for (int c = 0; c < array.length(); c++) {
                // Each leg must carry types and long_name; a leg without types throws from
                // getComponentType.
                JSONArray legsObjects = array.getJSONObject(c).getJSONArray("legs");

                for (String level : requiredComponents) {

                    for (int j = 0; j < legsObjects.length(); j++) {
                        JSONObject addressedObject = legsObjects.getJSONObject(j);
                        if (getComponentType(addressedObject, level)) {
                            // Substring test against the whole accumulated text, so a name
                            // contained in an earlier one is not appended again.
                            if (!direccion.contains("" + addressedObject.get("long_name"))) {
                                direccion += addressedObject.getString("long_name") + ", ";
                            }
                        }
                    }
                }
            }
            if (!direccion.isEmpty()) {
                // Removes the final ", " separator; "A, B, " becomes "A, B".
                return direccion.substring(0, direccion.length() - 2);
            }

        } else if ("OVER_QUERY_LIMIT".equalsIgnoreCase(state.trim())) {
            Log.e("GOOGLERROR", "Error over limmit");
            if (listener == null)
                return "";
            // Codes other than 0 and 1 log the error but notify nothing.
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

        // An OK status with no matching leg ends here with an empty string.
        return "";
    }



    /**
     * Linear scan of the object's types array; returns false for an empty array.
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
