/*
 * Callback interface for the trip-planning screens, covering origin and destination lookup, map
 * and favorite-place picks, route results, taxi-stand (Piqueras) lists and filters, email sending,
 * ride cancelling, and adding drivers to favorites or a blacklist. Success events carry the
 * result, such as a position, a place, an id or a JSON string. Failure events carry a message or a
 * ProgressDialog instead. Lookups that start from a requestCode hand the same code back, so one
 * implementer can tell several pending requests apart.
 */
package com.zalneren.passengerapp.models;

import android.app.ProgressDialog;
import android.content.SharedPreferences;

import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zalneren.passengerapp.MyPlaces;

import java.util.ArrayList;

public interface OnChangeDataAutoComplete {
    public void onGetMyPosition(int requestCode);
    public void onChangeDataChekDistance();
    public void onChangeDataAutoCompleteOrigen(String descripcion);
    public void onChangeDataAutoCompleteDestino(String descripcion);
    public void onSelectPositionMap(int requestCode);
    public void onPlacePiker();
    public void onEmailSend();
    public void onGetPositionFromFavoritePlace(int requestCode, Ubicacion favoritePlace);
    /**
     * A failed place lookup still passes a state text and a position, which the implementer may
     * use as a fallback.
     */
    public void onCantGetPlace(int requestCode, String estado, LatLng positionToSend);
    public void onPositionFromAdress(LatLng positionFromSearch, int requestCode);
    public void onSelectedItemAutoComplete(MyPlaces myPlace, int requestCode);
    /**
     * A route arrives both as display text and as numbers, along with the drawn Polyline and the
     * bounds that frame it.
     */
    public void onDistanceAndTime(String distanceText, String timeText, Polyline steps, double distance, double time, LatLngBounds mBounds);
    public void onFavoriteChanged(String idFavoriteAPI);
    public void onCantGetRoute(String messageCantGetRoute);
    public void onGoBack();
    public void onShowFilterPiqueras(SharedPreferences.OnSharedPreferenceChangeListener mListener);
    /**
     * PiquerasListAdapater calls this on every checkbox toggle, passing its whole shared list
     * (already updated) and the toggled index.
     */
    public void onListPiquerasSelected(ArrayList<Piqueras> piqueras, int position);
    /**
     * The stand list arrives as raw JSON text, and parsing is left to the implementer.
     */
    public void onGetPiquerasList(String jsonPiqueras);
    public void onCantGetPiqueras();
    public void onSendEmailClient(String email);
    public void onCantSentEmail();
    public void onCancelRideForUser(boolean aCancel);
    public void onTimeDurationTaxist(int time);

    /**
     * Unlike the success callbacks, these failure callbacks receive a ProgressDialog along with
     * the error.
     */
    public void onCantAddToBlacklist(ProgressDialog dialog, String mensaje);

    public void onDriverAddToBlackList(String idDriver);

    public void CantAddFavorite(ProgressDialog dialog, String mensaje);

    public void CantGetMyFavorite(ProgressDialog dialog);

    public void CantRemoveTaxi(ProgressDialog dailog);

    public void onDriverAddFavorite(String idDriver);

    public void onBackDissmisLugar();

    public void onAddFavoritePlace(String responseFavorite, String nombre, LatLng posicionFavorito, boolean isFavoritos);

    public void onFavoriteSelect(ArrayList<FavoriteSelect> favoritesList);

    public void onShowSelectFavorite();

    public void onChangedFavoritePlaceList(ArrayList<Ubicacion> places);

    public void onMoreOptionHistorial(HistorialCarreras herialCarreras);
}
