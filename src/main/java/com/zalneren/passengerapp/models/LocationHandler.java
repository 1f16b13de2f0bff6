/*
 * Delivers device location fixes to a LocationEvents listener from one of two sources chosen at
 * construction. One is the platform LocationManager using the GPS provider; the other is the
 * Google Play fused location API. When Play services are missing, the Google choice falls back to
 * the platform source and the listener is told. Callers use startLocationService and
 * stopLocationService, and for the Google source onConnected also starts updates once the client
 * connects. Both sources need fine and coarse location permission and report a missing one through
 * onNeedpermission. Any provider value other than 0 or 1, such as NMEA_LOCATION_PROVIDER, sets
 * nothing up, and start and stop then only log.
 */
package com.zalneren.passengerapp.models;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationHandler implements GoogleApiClient.ConnectionCallbacks,
                                        GoogleApiClient.OnConnectionFailedListener {
    public static final String PROVIDER_GPS ="gps";
    private static final String TAG = "LocationHandler";

    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 16;

    public static final int GOOGLE_LOCATION_PROVIDER =0;
    public static final int ANDROID_LOCATION_PROVIDER =1;
    public static final int NMEA_LOCATION_PROVIDER = 3;

    /**
     * Can change once after construction, from Google to Android, when Play services are
     * unavailable.
     */
    private int currentLoctionProvider = ANDROID_LOCATION_PROVIDER;


    private Context context;

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    private LocationManager androidLocationManager;

    /**
     * Called without a null check by both fix listeners and by the Play services fallback, so it
     * must be non-null whenever those paths run.
     */
    private LocationEvents locationEventsListener;

    /**
     * True only while fused updates have been requested. It keeps startLocationService and
     * onConnected from requesting twice.
     */
    private boolean isGoogleStarted = false;
    private boolean isAndroidStarted = false;
    private boolean isSkobblerStarted = false;


    public LocationHandler(Context context,LocationEvents locationEventListener, int location_provider)
    {
        this.context = context;
        this.currentLoctionProvider = location_provider;
        this.locationEventsListener = locationEventListener;

        // Setup runs right away, so for the Google source the client starts connecting inside the
        // constructor.
        initLocationProvider();
    }

    private void initLocationProvider()
    {
        switch (currentLoctionProvider)
        {
            case ANDROID_LOCATION_PROVIDER:{
                androidLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                break;
            }

            case GOOGLE_LOCATION_PROVIDER:{

                int googlePlayServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                // Only full success builds the request and client; every other status code falls
                // back.
                if(googlePlayServicesStatus== ConnectionResult.SUCCESS) {
                    createLocationRequest();
                    buildGoogleApiClient();
                }
                else {
                    Log.w(TAG,"This device cant use Google Location provider, instead this class will use the regular Android Location provider");
                    currentLoctionProvider = ANDROID_LOCATION_PROVIDER;
                    locationEventsListener.onPlayServicesNotAvailable();
                    // Runs once more with the Android provider, which only fetches the
                    // LocationManager, so the recursion ends after one step.
                    initLocationProvider();
                    return;
                }
                break;
            }

        }
    }

    protected void createLocationRequest()
    {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
    protected void buildGoogleApiClient() {
        // Cleared because a freshly built client has not requested any updates yet.
        isGoogleStarted = false;
        googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
        // Connecting is asynchronous, and onConnected or onConnectionFailed is called later.
        googleApiClient.connect();
    }


    public void startLocationService()
    {
        String providerName="";
        switch (currentLoctionProvider)
        {
            case ANDROID_LOCATION_PROVIDER:{
                providerName="ANDROID";
                // Set before the permission check, so it is true whichever branch follows.
                isAndroidStarted = true;

                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    // Fixes come from the GPS provider at most every 2500 ms, with no minimum
                    // distance between them.
                    androidLocationManager.requestLocationUpdates(PROVIDER_GPS, 2500, 0, simpleLocationListener);
                }else{
                    if(locationEventsListener!=null)
                    {
                        locationEventsListener.onNeedpermission();
                    }

                }

                break;
            }

            case GOOGLE_LOCATION_PROVIDER:{
                providerName="GOOGLE";
                // Does nothing while the client is still connecting, since onConnected calls this
                // method once connected. It also skips when updates are already requested.
                if(googleApiClient.isConnected() && !isGoogleStarted) {
                    Log.d(TAG, "Google Play services started");
                    isGoogleStarted = true;
                    if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)

                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, googleLocationListener);
                    else {
                            // No updates were requested, so a later start or onConnected tries again.
                            isGoogleStarted = false;
                            if(locationEventsListener!=null)
                            {
                                locationEventsListener.onNeedpermission();
                            }
                    }
                }
                break;
            }
        }
        Log.d(TAG, "Start GPS from " + providerName +  "      .......... OK");
    }

    public void stopLocationService()
    {
        String providerName="";
        switch (currentLoctionProvider){
            case ANDROID_LOCATION_PROVIDER:{
                providerName = "ANDROID";
                // Updates are removed and the flag cleared only when both permissions are held.
                // Otherwise the flag keeps its value and onNeedpermission fires.
                if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    androidLocationManager.removeUpdates(simpleLocationListener);
                    isAndroidStarted = false;
                }else{
                    if(locationEventsListener!=null)
                    {
                        locationEventsListener.onNeedpermission();
                    }
                }
                break;
            }

            case GOOGLE_LOCATION_PROVIDER:{
                providerName = "GOOGLE";

                // A client that is null or not connected is left alone, and isGoogleStarted keeps
                // its value.
                if (googleApiClient != null &&  googleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, googleLocationListener);
                    isGoogleStarted = false;
                }
                break;
            }

        }
        Log.d(TAG, "STOPPING " + providerName + "      .......... OK");
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Starts fused updates as soon as the client connects, whether or not startLocationService
        // was called, unless they are already running.
        if(!isGoogleStarted)
            startLocationService();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    public boolean isStarted()
    {
        boolean started= false;
        // Any provider other than Google or Android reports false.
        switch (currentLoctionProvider)
        {
            case GOOGLE_LOCATION_PROVIDER:
                started =isGoogleStarted;
                break;
            case ANDROID_LOCATION_PROVIDER:
                started =isAndroidStarted;
                break;
        }

        return started;
    }

    /**
     * Forwards each fused fix to the listener unchanged.
     */
    final LocationListener googleLocationListener =new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationEventsListener.onLocationChanged(location);
        }
    };

    /**
     * Forwards each platform fix unchanged. Status and provider on/off changes are not passed on.
     */
    final android.location.LocationListener simpleLocationListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationEventsListener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };


    final GpsStatus.Listener statusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            locationEventsListener.onGPSStatusChanged(event);
        }
    };

    public interface LocationEvents{
        void onLocationChanged(Location location);
        void onPlayServicesNotAvailable();
        void onGPSStatusChanged(int event);
        void onNeedpermission();
    }
}
