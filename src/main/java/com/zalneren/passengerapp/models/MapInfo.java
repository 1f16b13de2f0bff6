/*
 * Connects the passenger map to geocoding and routing services: place search by typed text,
 * reverse geocoding of a map point, place lookup by id, and fetching and drawing a driving route.
 * Callers set the map, activity, endpoint coordinates and listeners through setters, then call
 * findRoute, findPosition, autocomplete or getPointOrigen. Most results arrive later through the
 * OnChangeDataAutoComplete listener rather than as return values. findRoute starts a
 * DirectionsTask that shows the shared progress dialog and may reverse-geocode one endpoint, then
 * requests the route. The route callback draws the polyline, reports distance and time, and
 * rebuilds the ride-request JSON.
 */
package com.zalneren.passengerapp.models;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.api.ServicesException;
import com.mapbox.services.api.directions.v5.MapboxDirections;
import com.mapbox.services.api.directions.v5.models.DirectionsResponse;
import com.mapbox.services.api.directions.v5.models.DirectionsRoute;
import com.mapbox.services.commons.geojson.LineString;
import com.mapbox.services.commons.models.Position;
import com.zalneren.passengerapp.ApiServer;
import com.zalneren.passengerapp.MyPlaces;
import com.zalneren.passengerapp.Passenger_Activity;
import com.zalneren.passengerapp.PreferensActivity;
import com.zalneren.passengerapp.R;
import com.zalneren.passengerapp.Util.ReversedLocationParser;
import com.zalneren.passengerapp.gson.Feature;
import com.zalneren.passengerapp.gson.Result;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MapInfo {
    public static final String TAG = "MapInfo";

    /**
     * Map that showRoute draws on. It must be set with setmMap before a route response arrives,
     * because showRoute calls it without a null check.
     */
    private MapboxMap mMap;
    private MarkerView markerpointorigen, markerpointdestino;
    /**
     * Base URL of the search service, read from preferences in the constructor. autocomplete and
     * getFindPositionRetrofit append the endpoint name ("autocomplete" or "reverse") directly, so
     * the stored value needs its trailing slash.
     */
    private String hostApiSearch = "";

    private Polyline polylineblack, polylinered;
    /**
     * Route endpoints. findRoute does nothing unless both are set, and showRoute frames the camera
     * bounds on just these two points.
     */
    private LatLng origenlat, destlat;
    private double lat, lng;
    /**
     * Raw route duration as text, taken from the most recent drawn route.
     */
    private String duration;
    public Context context;
    public LatLng latLng = null;
    private TextView autoCompleteTextViewdestino, autoCompleteTextVieworigen;
    /**
     * DirectionsTask created on each findRoute call. Its constructor replaces the shared dialog
     * field.
     */
    private DirectionsTask downloadTask;
    private Passenger_Activity activity;

    /**
     * Origen holds the text of the last reverse-geocode result, for origin and destination alike.
     * cookie and mClientId are reloaded from preferences on each successful route response;
     * addRedireq then uses mClientId.
     */
    private String Origen, cookie = "", mClientId;
    /**
     * One progress dialog shared by DirectionsTask, the route callbacks, showRoute and
     * dismmissRuta. Any of them may dismiss it.
     */
    private ProgressDialog dialog;
    /**
     * Route currently drawn. showRoute reads its distance and duration, so it is assigned before
     * drawRoute runs.
     */
    private DirectionsRoute currentRoute;
    public PreferensActivity preferensActivity;
    private OnChangeDataAutoComplete listenerChangeDataAutoComplete;
    private OnStateConenction onStateConnectionListener;
    /**
     * Address component names handed to ReversedLocationParser in GetLugarMarker.
     */
    private ArrayList<String> reqComponents = null;
    private ArrayList<String> reqComponentsRoute;
    /**
     * Retrofit API, built lazily by getConnetionApp and then reused by every geocoder request.
     */
    private ApiServer _apiConnection = null;
    private JSONObject JsonOrigin;
    /**
     * Ride-request message rebuilt after each drawn route and exposed through getRidereq. It is
     * null until the first route succeeds.
     */
    private JSONObject ridereq;

    public MapInfo(Context context) {
        this.context = context;
        // Reads the search host from preferences once, so later changes to that preference only
        // reach new MapInfo instances.
        hostApiSearch = new PreferensActivity().getApiSearch(context);
        if (reqComponents == null) {
            reqComponents = new ArrayList<>();
            reqComponents.add("route");
            reqComponents.add("neighborhood");
            reqComponents.add("locality");
            reqComponents.add("sublocality");
        }
        if (reqComponentsRoute == null) {
            reqComponentsRoute = new ArrayList<>();
            reqComponentsRoute.add("legs");
        }
    }

    public MarkerView getMarkerpointorigen() {
        return markerpointorigen;
    }

    public void setMarkerpointorigen(MarkerView markerpointorigen) {
        this.markerpointorigen = markerpointorigen;
    }

    public MarkerView getMarkerpointdestino() {
        return markerpointdestino;
    }

    public void setMarkerpointdestino(MarkerView markerpointdestino) {
        this.markerpointdestino = markerpointdestino;
    }

    public Polyline getPolylinered() {
        return polylinered;
    }

    public Polyline getPolylineblack() {
        return polylineblack;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }


    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;

    }

    public JSONObject getRidereq() {
        return ridereq;
    }

    public void setmMap(MapboxMap mMap) {
        this.mMap = mMap;
    }

    public void setAutoCompleteTextViewdestino(TextView actv) {
        this.autoCompleteTextViewdestino = actv;
    }

    public void setOrigenlat(LatLng latLng) {
        this.origenlat = latLng;
    }

    public void setDestlat(LatLng destlat) {
        this.destlat = destlat;
    }

    public LatLng getOrigenlat() {
        return origenlat;
    }

    public LatLng getDestlat() {
        return destlat;
    }


    /**
     * Turns a reverse-geocode JSON response into readable text by delegating to
     * ReversedLocationParser with the reqComponents filter. The listener is passed along, so the
     * parser may report through it as well as return a string.
     */
    public String GetLugarMarker(JSONObject response, int state, LatLng point) throws JSONException {
        ReversedLocationParser rLP = new ReversedLocationParser(reqComponents);
        return rLP.retrieveReadableAddress(response, state, point, listenerChangeDataAutoComplete);
    }

    /**
     * Blocking search: it opens an HttpURLConnection and reads the whole body before returning, so
     * it must run off the Android main thread. It returns a list of places, or a single
     * placeholder item whose id is empty and whose position is null. Connection errors notify
     * onStateConnectionListener, and the method returns null only when the body is not valid JSON.
     */
    public ArrayList<MyPlaces> autocomplete(String input, LatLng position) {

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {

            // The search biases results toward the given position and restricts them to the
            // country code PA. The typed text is URL-encoded, so spaces and accents survive the
            // query string.
            StringBuilder sb = new StringBuilder(hostApiSearch + "autocomplete");

            sb.append("?api_key=MAPZEN_API_KEY");
            sb.append("&focus.point.lat=" + position.getLatitude());
            sb.append("&focus.point.lon=" + position.getLongitude());
            sb.append("&boundary.country=PA");
            sb.append("&text=" + URLEncoder.encode(input, "utf8"));

            URL url = new URL(sb.toString());
            Log.d(TAG, "pelias-url: " + url.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            // Reads the response in 1024-char chunks until read returns -1 (end of stream). The
            // whole body is gathered before any parsing.
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error processing Places API URL", e);
            ArrayList<MyPlaces> listaError = new ArrayList<>();
            // MyPlaces(text, id, position): the error row shows a localized message with an empty
            // id and no coordinates, so the UI can list it like a result.
            listaError.add(new MyPlaces(context.getString(R.string.hubo_problema_comunicacion), "", null));
            return listaError;
        } catch (IOException e) {
            Log.e(TAG, "Error connecting to Places API", e);
            if (onStateConnectionListener != null) {
                onStateConnectionListener.onStateConnectionGoogleMap();
            }

            ArrayList<MyPlaces> listaError = new ArrayList<>();
            listaError.add(new MyPlaces(context.getString(R.string.hubo_problema_comunicacion), "", null));
            return listaError;
        } finally {
            // The finally block runs before either catch block's return, so the connection is
            // released on every path.
            if (conn != null) {
                conn.disconnect();
            }
        }


        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            if (jsonObj.has("features")) {
                JSONArray jsonSearch = jsonObj.getJSONArray("features");
                if (jsonSearch == null) {
                    return new ArrayList<MyPlaces>();
                }
                Type type = new TypeToken<ArrayList<Feature>>() {
                }.getType();
                ArrayList<Feature> features = new Gson().fromJson(jsonSearch.toString(), type);
                ArrayList<MyPlaces> ItemArrayList = new ArrayList<>(features.size());

                // With no features, a single placeholder row is returned. The loop below then adds
                // nothing.
                if (features.isEmpty()) {
                    String placeName = "Sin resultados...";
                    ItemArrayList.add(new MyPlaces(placeName, "", null));
                }

                for (Feature feature : features) {
                    String placeName = getDescripcionSinDistancia(feature);

                    // GeoJSON coordinates are ordered [longitude, latitude], so index 1 is the
                    // latitude. For example [-79.5, 9.0] becomes LatLng(9.0, -79.5).
                    LatLng latLng = new LatLng(feature.geometry.coordinates.get(1), feature.geometry.coordinates.get(0));
                    ItemArrayList.add(new MyPlaces(placeName, feature.properties.gid, latLng));
                }
                return ItemArrayList;

            } else {
                ArrayList<MyPlaces> ItemArrayList = new ArrayList<>(0);
                String placeName = context.getString(R.string.sin_resultados);
                ItemArrayList.add(new MyPlaces(placeName, "", null));

                return ItemArrayList;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Resolves a place id to coordinates through the Google Places Details API. execute takes
     * (state, placeId, ...), and doInBackground reads only indexes 0 and 1.
     */
    public class GetPointGoogle extends AsyncTask<Object, Void, LatLng> {

        String direccion = "";
        int state = 1;
        LatLng posicion = null;

        @Override
        protected LatLng doInBackground(Object... params) {

            // params[1] is inserted into the URL as the placeid without encoding, and params[0]
            // must parse as an int.
            direccion = params[1].toString();
            state = Integer.parseInt(params[0].toString());
            String key = "GOOGLE_API_KEY";
            String url = "https://maps.googleapis.com/maps/api/place/details/json?placeid=" + direccion + "&key=" + key;
            _apiConnection = getConnetionApp();
            // enqueue returns at once and the request runs asynchronously, so posicion is still
            // null when doInBackground returns. The coordinates reach callers only through
            // onPositionFromAdress once the response is parsed.
            _apiConnection.getLatLngPlace(url).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (response != null) {
                        consumeResponseLatLngPlace(response);
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    if (t != null) {
                        Log.e(TAG, "Ocurrio un error al buscar la posicion del marker ");
                    }

                }
            });

            return posicion;
        }

        /**
         * Only status "OK" with a result.geometry.location object produces a point. Any other
         * status is dropped silently, with no listener call.
         */
        private void consumeResponseLatLngPlace(Response<JsonObject> response) {
            if (response.body() != null) {
                JsonObject responseJObj = response.body();

                String status = responseJObj.get("status").getAsString();
                LatLng point = null;
                if (status.equals("OK")) {
                    JsonObject jsObjRes = responseJObj.getAsJsonObject("result");
                    JsonObject jsGeometry = jsObjRes.getAsJsonObject("geometry");
                    if (jsGeometry != null) {
                        JsonObject jsObj = jsGeometry.getAsJsonObject("location");
                        double latit = jsObj.get("lat").getAsDouble();
                        double longt = jsObj.get("lng").getAsDouble();
                        point = new LatLng(latit, longt);
                    }
                    if (point != null) {
                        // state is passed back unchanged, so the listener can tell which field
                        // (origin or destination) asked for the point.
                        listenerChangeDataAutoComplete.onPositionFromAdress(point, state);
                    }
                }

            }

        }
    }


    /**
     * A null position is ignored with no callback. Otherwise the reverse-geocode result is routed
     * by search: 0 goes to the origin field, anything else to the destination.
     */
    public void findPosition(LatLng mposicion, int search) {

        if (mposicion != null) {
            getFindPositionRetrofit(search, mposicion);
        }
    }


    public void setAutoCompleteTextVieworigen(TextView autoCompleteTextVieworigen) {
        this.autoCompleteTextVieworigen = autoCompleteTextVieworigen;
    }

    public void setActivity(Passenger_Activity activity) {
        this.activity = activity;
    }


    /**
     * Lazily builds the Retrofit API and caches it in _apiConnection. The base URL comes from the
     * host_geocoder string, but the calls here pass complete URLs to ApiServer.
     */
    public ApiServer getConnetionApp() {

        if (_apiConnection == null) {
            _apiConnection = new Retrofit.Builder()
                    .client(createClient())
                    .baseUrl(context.getString(R.string.host_geocoder))
                    .addConverterFactory(GsonConverterFactory.create(new Gson()))
                    .build()
                    .create(ApiServer.class);

        }
        return _apiConnection;

    }


    private OkHttpClient createClient() {
        return new OkHttpClient.Builder().build();
    }

    /**
     * Reverse-geocodes one point, asking for a single result (size=1), and reports through the
     * listener. Retrofit delivers these callbacks on the Android main thread.
     */
    private void getFindPositionRetrofit(final int search, LatLng mposicion) {
        getConnetionApp();
        String urlFindPosition = "";
        if (mposicion != null) {
            // If mposicion were null the URL would stay empty. findPosition filters null out, and
            // DirectionsTask passes an endpoint that findRoute has already checked.
            urlFindPosition = hostApiSearch + "reverse?api_key=MAPZEN_API_KEY&" +
                    "point.lat=" + mposicion.getLatitude() + "&point.lon=" + mposicion.getLongitude() +
                    "&boundary.country=PA&size=1";
        }
        final LatLng finalMposicion = mposicion;
        _apiConnection.getFindPosition(urlFindPosition).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                if (response != null) {
                    // HTTP 403 is reported to the listener as "OVER_QUERY_LIMIT". A missing
                    // feature list is reported with an empty reason, and an empty list with "NO
                    // SEARCH".
                    if (response.code() == 403) {
                        listenerChangeDataAutoComplete.onCantGetPlace(search, "OVER_QUERY_LIMIT", finalMposicion);
                    } else {
                        if (response.body() != null) {
                            if (response.body().getFeatures() == null) {
                                listenerChangeDataAutoComplete.onCantGetPlace(search, "", finalMposicion);
                            } else if (response.body().getFeatures().isEmpty()) {
                                listenerChangeDataAutoComplete.onCantGetPlace(search, "NO SEARCH", finalMposicion);
                            } else {
                                // Only the first feature is used; with size=1 it is also the only
                                // one expected.
                                Feature feature = response.body().getFeatures().get(0);
                                Origen = getDescripcion(feature);
                                if (search == 0) {
                                    if (listenerChangeDataAutoComplete != null) {
                                        listenerChangeDataAutoComplete.onChangeDataAutoCompleteOrigen(Origen);
                                    }
                                } else {
                                    if (listenerChangeDataAutoComplete != null) {
                                        listenerChangeDataAutoComplete.onChangeDataAutoCompleteDestino(Origen);

                                    }
                                }
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "Vallue Error");
                    listenerChangeDataAutoComplete.onCantGetPlace(search, "", finalMposicion);
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                if (t != null)
                    Log.d(TAG, "ESTE ES EL ERROR ENCONTRADO " + t.toString());
                listenerChangeDataAutoComplete.onCantGetPlace(search, "", finalMposicion);

            }
        });
    }


    /**
     * Joins name, street and county, skipping empty parts and dropping the name when it matches
     * the street. For example, name "A", street "A" and county "C" give "A C", while name "B",
     * street "A" and county "C" give "B A C". The trailing spaces added to name and street make
     * that comparison exact.
     */
    private String getDescripcionSinDistancia(Feature feature) {
        String name;
        if (feature.properties.name.isEmpty()) {
            name = "";
        } else {
            name = feature.properties.name + " ";
        }
        String street = "";
        if (!feature.properties.street.isEmpty()) {
            street = feature.properties.street + " ";
        }
        String county = "";
        if (!feature.properties.county.isEmpty()) {
            county = feature.properties.county;
        }
        String description;
        if (name.equals(street)) {
            description = street + county;
        } else {
            description = name + street + county;
        }

        return description;
    }

    /**
     * Like getDescripcionSinDistancia, but it uses the feature's distance from the queried point.
     * Under 0.2 the same name/street/county text is built. Otherwise the name is left out unless
     * the street is empty, in which case the localized "near" text replaces it. For example,
     * distance 0.5, name "P", street "" and county "C" give "<cerca_de> P C".
     */
    private String getDescripcion(Feature feature) {
        String name;
        if (feature.properties.name.isEmpty()) {
            name = "";
        } else {
            name = feature.properties.name + " ";
        }
        String street = "";
        if (!feature.properties.street.isEmpty()) {
            street = feature.properties.street + " ";
        }
        String county = "";
        if (!feature.properties.county.isEmpty()) {
            county = feature.properties.county;
        }

        String description = "";
        if (feature.properties.distance < 0.2) {
            if (name.equals(street)) {
                description = street + county;
            } else {
                description = name + street + county;
            }
        } else {
            if (street.isEmpty()) {
                street = context.getString(R.string.cerca_de) + " " + name;
            }
            description = street + county;
        }

        return description;
    }

    /**
     * type picks which endpoint DirectionsTask may reverse-geocode: 0 is the origin, anything else
     * is the destination. buscarPunto decides whether that lookup runs at all. The route request
     * is sent right after the task starts.
     */
    public void findRoute(int type, int state, boolean buscarPunto) {
        if (origenlat != null && destlat != null) {
            LatLng posicion = type == 0 ? origenlat : destlat;
            downloadTask = new DirectionsTask(posicion, buscarPunto);


            // DirectionsTask reads only index 1, so the type string sits there. The state argument
            // at index 2 is not read by the task.
            downloadTask.execute("", String.valueOf(type), String.valueOf(state), "");

            // Origin of route
            Position origin;
            // Position.fromCoordinates takes longitude first, the reverse of LatLng's order.
            origin = Position.fromCoordinates(origenlat.getLongitude(), origenlat.getLatitude());


            // Destination of route
            Position destination;

            destination = Position.fromCoordinates(destlat.getLongitude(), destlat.getLatitude());


            try {
                getRoute(origin, destination);
            } catch (ServicesException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Requests a driving route with full-detail geometry encoded as a polyline. On success the
     * first route becomes currentRoute and is drawn. Every failure path (null body, zero routes,
     * network error) dismisses the dialog and calls onCantGetRoute("").
     */
    public void getRoute(Position origin, Position destination) throws ServicesException {

        MapboxDirections client = new MapboxDirections.Builder<>()
                .setOrigin(origin)
                .setDestination(destination)
                .setGeometry("polyline")
                .setOverview("full")
                .setProfile("driving")
                .setAccessToken(Mapbox.getAccessToken())
                .setBaseUrl(context.getString(R.string.host_directions))
                .build();
        client.setEnableDebug(true);

        client.enqueueCall(new Callback<DirectionsResponse>() {
            @Override
            public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
                Log.d(TAG, "Response code: " + response.code());
                if (response.body() == null) {
                    Log.e(TAG, "No routes found, make sure you set the right user and access token.");

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (listenerChangeDataAutoComplete != null) {
                        listenerChangeDataAutoComplete.onCantGetRoute("");
                    }
                    return;
                } else if (response.body().getRoutes().size() < 1) {
                    Log.e(TAG, "No routes found");
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (listenerChangeDataAutoComplete != null) {
                        listenerChangeDataAutoComplete.onCantGetRoute("");
                    }
                    return;
                }
                // Cookie and client id are reloaded before drawRoute, because addRedireq puts
                // mClientId into the ride request.
                preferensActivity = new PreferensActivity();
                cookie = preferensActivity.getCookie(context);
                mClientId = preferensActivity.getClientId(context);

                currentRoute = response.body().getRoutes().get(0);
                drawRoute(currentRoute);

            }

            @Override
            public void onFailure(Call<DirectionsResponse> call, Throwable t) {
                Log.e(TAG, "Error: " + t.getMessage());
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listenerChangeDataAutoComplete != null) {
                    listenerChangeDataAutoComplete.onCantGetRoute("");
                }
            }
        });

    }

    /**
     * Decodes the route's encoded polyline with precision 5, matching the "polyline" geometry
     * requested in getRoute. The result is an array of LatLng. The route is drawn first, and the
     * ride request is rebuilt afterwards.
     */
    private void drawRoute(DirectionsRoute mroute) {
        // Decode the route geometry into map points
        List<Position> coords = LineString.fromPolyline(mroute.getGeometry(), 5).getCoordinates();

        LatLng[] pointlatlng = new LatLng[coords.size()];
        for (int i = 0; i < coords.size(); i++) {
            pointlatlng[i] = new LatLng(coords.get(i).getLatitude(), coords.get(i).getLongitude());
        }
        showRoute(pointlatlng);
        addRedireq();

    }

    private void showRoute(LatLng[] ponit) {

        // Removes the previous route line so the map shows one route at a time.
        if (polylineblack != null) {
            mMap.removeAnnotation(polylineblack.getId());
            polylineblack = null;
        }
        // If either endpoint has been cleared since the request, nothing is drawn and only the
        // dialog is dismissed.
        if (origenlat != null && destlat != null) {

            polylineblack = mMap.addPolyline(new PolylineOptions()
                    .add(ponit)
                    .width(6)
                    .alpha(0.5f)
                    .color(Color.parseColor("#3bb2d0")));

            Log.d(TAG, "Dibujando la ruta");
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // The bounds cover just the two endpoints. A route that bends outside the box between
            // them can extend past the framed area.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            builder.include(origenlat);
            builder.include(destlat);

            // Directions API distance is in meters and duration in seconds. The raw doubles are
            // turned into text, so 1234.5 meters becomes "1234.5".
            final String distanciaRuta = String.valueOf(currentRoute.getDistance());
            final String duracionRuta = String.valueOf(currentRoute.getDuration());
            duration = duracionRuta;

            String distancia = distanciaRuta;
            String duracion = duracionRuta;

            if (distanciaRuta != null && distanciaRuta.contains(",")) {
                distancia = distanciaRuta.replace(",", ".");
            }
            LatLngBounds latLngBounds = builder.build();

            if (distancia != null && distancia.contains(",")) {
                distancia = distancia.replace(",", ".");
            }
            // The listener receives the text values, the drawn polyline, the raw numbers and the
            // endpoint bounds. There is no null check here, so a listener must be registered
            // before a route is drawn.
            listenerChangeDataAutoComplete.onDistanceAndTime(distancia, duracion, polylineblack, currentRoute.getDistance(), currentRoute.getDuration(), latLngBounds);
        } else {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }


    }

    /**
     * Rebuilds ridereq from a fixed template: msgtype ridereq, id from mClientId, one passenger,
     * empty notes, plus note and accuracy fields on origin and destination. If a JSONException
     * occurs, ridereq stays null, or stays partly filled if the error happens after the template
     * parses.
     */
    private void addRedireq() {

        JsonOrigin = new JSONObject();
        try {
            JsonOrigin.put("id", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ridereq = null;

        try {
            ridereq = new JSONObject("{\"msgtype\":\"ridereq\",\"origin\":{},\"destination\":{}}");
            ridereq.put("id", mClientId);

            JsonOrigin.put("tel", "");
            ridereq.put("passengers", 1);
            ridereq.put("notes", "");

            JSONObject jsonOrigin = ridereq.getJSONObject("origin");
            jsonOrigin.put("note", "MI CASA");
            jsonOrigin.put("accuracy", 6142);

            JSONObject jsonDestination = ridereq.getJSONObject("destination");
            jsonDestination.put("note", "DESTINO");
            jsonDestination.put("accuracy", 6142);

        } catch (JSONException exc) {
            Log.w(TAG, "ridereq");
        }


    }

    /**
     * Dismissal is posted to the UI thread, so this can be called from a background thread. It
     * does nothing unless setActivity was called first.
     */
    public void dismmissRuta() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    public void setOnchangeListenerAutoComplete(OnChangeDataAutoComplete listenerChangeDataAutoComplete) {
        this.listenerChangeDataAutoComplete = listenerChangeDataAutoComplete;
    }

    /**
     * Starts a place-id lookup. The coordinates arrive later through onPositionFromAdress with the
     * same state.
     */
    public void getPointOrigen(String direccion, int state, int prioridad) {
        GetPointGoogle(state, direccion, prioridad);

    }


    /**
     * Shows the "building route" dialog, and when asked, reverse-geocodes the chosen endpoint so
     * its text field is refilled. The route itself is requested separately by findRoute.
     */
    private class DirectionsTask extends AsyncTask<String, Integer, ArrayList<String>> {

        private volatile boolean running = true;
        LatLng mposition;
        int state;
        boolean msearchPoint;

        public DirectionsTask(LatLng position, boolean searchPoint) {
            // The dialog is built from activity, so setActivity must be called before findRoute.
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(true);
            mposition = position;
            msearchPoint = searchPoint;
        }


        @Override
        protected void onPreExecute() {
            dialog.setMessage(activity.getResources().getString(R.string.construir_ruta));
            dialog.show();
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {

            ArrayList<String> listData = new ArrayList<>();

            try {
                // Index 1 carries findRoute's type, so the lookup result goes to the origin
                // callback when type is 0 and to the destination otherwise.
                state = Integer.parseInt(params[1]);
                if (msearchPoint) {
                    // This call only enqueues the request and returns at once. Its result arrives
                    // through the listener, and listData is returned empty.
                    getFindPositionRetrofit(state, mposition);
                }

            } catch (Exception e) {
                // A type string that does not parse as an int lands here. The dialog is closed and
                // no lookup runs.
                if (dialog != null) {
                    dialog.dismiss();
                }


            }


            return listData;

        }


        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Passes state, place id and prioridad in that order, because GetPointGoogle.doInBackground
     * reads index 0 as state and index 1 as the place id.
     */
    public void GetPointGoogle(int state, String direccion, int prioridad) {
        new GetPointGoogle().execute(state, direccion, prioridad);


    }

    /**
     * Pairs of a numeric value and its display text for a duration, and below for a distance.
     */
    class ElementeMapDuracion {
        int value;
        String text;
    }

    class ElementsMapDistancia {
        int value;
        String text;
    }

    /**
     * This listener is notified when autocomplete fails to reach the search service with an
     * IOException.
     */
    public void setOnStateConnection(OnStateConenction onStateConnection) {
        this.onStateConnectionListener = onStateConnection;
    }
}
