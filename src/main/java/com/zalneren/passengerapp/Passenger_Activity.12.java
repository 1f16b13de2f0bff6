package com.zalneren.passengerapp;

import android.app.FragmentManager;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zalneren.passengerapp.models.LocationHandler;
import com.zalneren.passengerapp.models.MapInfo;
import com.zalneren.passengerapp.models.Piqueras;
import com.zalneren.passengerapp.models.StatePrincipal;
import com.zalneren.passengerapp.models.StructGps;
import com.zalneren.passengerapp.models.onDialogListener;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class Passenger_Activity extends AppCompatActivity implements 
		View.OnFocusChangeListener,
		GoogleApiClient.OnConnectionFailedListener,
		GoogleApiClient.ConnectionCallbacks,
		TextToSpeech.OnInitListener,
		onDialogListener,
		LocationHandler.LocationEvents,
		Fragment_PedirCarrera.OnFragmentInteractionListener{
	private static final String TAG = Passenger_Activity.class.getSimpleName();
	private TextView TextVieworigen;
	private TextView TextViewdestino;
	private FloatingActionButton btnNext;
	private JSONObject redireq;
	private String Origen;
	private LatLng origenlat;
	private LatLng destlat;
	ImageView btnadvertise_origen;
	ImageView btnadvertise_destino;
	private boolean isMapLoaded;
	Fragment_PedirCarrera fragmentcarrera;
	private int iniciarCarreraShowLogin;
	public MapInfo mMapInfo;
	private DrawerLayout mDrawerLayout;
	private BlackListFragment mFragmentBlackList;
	private Fragment_HistorialCarreras mFragmentHistorialCarrera;
	private Fragment_PuntosFavoritos mFragmentPuntosFavoritos;
	private FragmentFavoriteList mFragmentListFavoritos;
	public FragmentManager fragmentManager;
	private Dialog_Message fragDialog;
	FragmentPiqueras mFragmentPiqueras;
	FragmentListBeacon mfragmentBeaconList;
	private boolean isOnresume;
	private MapboxMap mMap;
	private SectionSearch mfragmentSectionSearch;
	private MarkerView markerorigen;
	private MarkerView markerdestino;
	private boolean valueRestore;
	public int estadoSession;
	private Toolbar toolbar;
	private String token;
	private MenuItem menuSesion;
	private MenuItem menuItemLOcation;
	private MenuItem menuItemChat;
	private StatePrincipal estadoPrincipal;
	private boolean restaurar_ruta;
	PreferensActivity preferens;
	String mSnipetorigen;
	Icon icon_start_location;
	Icon icon_end_location;
	/**
	 * El metodo localiza la posicion de origen y destino para poder marcarlo en el mapa
	 */

	private void getPuntos(){

		String contenido_puntos = preferens.getPuntosdeCarrera(getApplicationContext());
		if (!contenido_puntos.equals("") && contenido_puntos != null) {
			try {
				redireq=new JSONObject(contenido_puntos.toString());
				Gson gson = new Gson();
				JsonObject jSonData = gson.fromJson(redireq.toString(), JsonObject.class);
				if (jSonData != null) {
					JsonObject jsonorigen = gson.fromJson(jSonData.get("origin").toString(), JsonObject.class);
					if (jsonorigen.has("lat")) {
						// The latitude is compared as JSON text, so only the exact text 0 is
						// skipped; 0.0 still builds a point. When skipped, origenlat keeps
						// whatever value it already had.
						if (!jsonorigen.get("lat").toString().equals("0")) {
							origenlat = new LatLng(jsonorigen.get("lat").getAsDouble(), jsonorigen.get("lon").getAsDouble());
						}
						// The activity is handed to mMapInfo before findPosition can be called
						// below.
						mMapInfo.setActivity(this);
						if (origenlat != null) {
							mMapInfo.setOrigenlat(origenlat);
							if (jsonorigen.has("note")) {
								TextVieworigen.setText(jsonorigen.get("note").getAsString());
							} else {
								TextVieworigen.setText(R.string.tu_ubicacion);
								// Without a stored note, the label falls back to a generic text
								// and findPosition is asked for the origin (index 0). The
								// destination uses index 1.
								mMapInfo.findPosition(origenlat, 0);
							}
						}
					}
					JsonObject jsondestination = gson.fromJson(jSonData.get("destination").toString(), JsonObject.class);
					if (jsondestination.has("lat")) {
						if (!jsondestination.get("lat").toString().equals("0")) {
							destlat = new LatLng(jsondestination.get("lat").getAsDouble(), jsondestination.get("lon").getAsDouble());
						}
						if (destlat != null) {
							mMapInfo.setDestlat(destlat);
							if (jsondestination.has("note")) {
								TextViewdestino.setText(jsondestination.get("note").getAsString());
							} else {
								TextViewdestino.setText(R.string.este_destino);
								mMapInfo.findPosition(destlat, 1);
							}
						}
					}
					// The bounds are built only when both points exist, since a builder holding a
					// single point is never built.
					LatLngBounds.Builder debuglatlng = new LatLngBounds.Builder();
					if (destlat != null) {
						markerdestino = mMap.addMarker(new MarkerViewOptions()
								.title(TextViewdestino.getText().toString())
								.snippet("")
								.icon(icon_end_location)
								.position(destlat));
						debuglatlng.include(destlat);
					}
					if (origenlat != null) {
						markerorigen = mMap.addMarker(new MarkerViewOptions()
								.title(TextVieworigen.getText().toString())
								.snippet(mSnipetorigen)
								.icon(icon_start_location)
								.position(origenlat));
						debuglatlng.include(origenlat);
					}
					if (origenlat != null && destlat != null) {
						LatLngBounds latLngBounds = debuglatlng.build();
						// The 140 is the camera padding in pixels and 1000 is the ease duration in
						// milliseconds. The camera moves only once the map has loaded, but the
						// route is still requested.
						final LatLngBounds zoomlatlng = adjustBoundsForMaxZoomLevel(latLngBounds, 0.005);
						if(isMapLoaded)
							mMap.easeCamera(CameraUpdateFactory.newLatLngBounds(zoomlatlng, 140), 1000);
						if (origenlat != null && destlat != null) {
							mMapInfo.findRoute(3, 0, true);
						}
					}

				} else {
					// No parsed data means nothing was restored, so the route is flagged for
					// restoring later.
					restaurar_ruta = true;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			restaurar_ruta = true;
			LatLngBounds.Builder debuglatlng = new LatLngBounds.Builder();
			// When points are empty in preferences, markers are redrawn only from coordinates
			// already held in memory, and only if valueRestore is set.
			if(valueRestore) {
				if (origenlat != null) {
					markerorigen = mMap.addMarker(new MarkerViewOptions()
							.title(TextVieworigen.getText().toString())
							.snippet(mSnipetorigen)
							.icon(icon_start_location)
							.position(origenlat));
					debuglatlng.include(origenlat);
					mMapInfo.setOrigenlat(origenlat);
				}
				if (destlat != null){
					markerdestino = mMap.addMarker(new MarkerViewOptions()
							.title("")
							.snippet("")
							.flat(true)
							.rotation(360f)
							.icon(icon_end_location)
							.position(destlat));
					mMapInfo.setDestlat(destlat);
					debuglatlng.include(destlat);
				}
				if (origenlat != null && destlat != null) {
					LatLngBounds latLngBounds = debuglatlng.build();
					final LatLngBounds zoomlatlng = adjustBoundsForMaxZoomLevel(latLngBounds, 0.005);
					if(isMapLoaded)
						mMap.easeCamera(CameraUpdateFactory.newLatLngBounds(zoomlatlng, 140), 1000);
					if (origenlat != null && destlat != null) {
						mMapInfo.findRoute(3, 0, true);
					}
				}
			}
			Log.d(TAG, "Puntos terminados ");
		}
	}
	/**
	 * Returns the list as JSON array text.
	 */
	public String saveListPiqueras(ArrayList<Piqueras> listPiqueras) {
		JSONObject jsonObject = new JSONObject();
		Gson gson = new Gson();
		return gson.toJson(listPiqueras);
	}
	private void btnOnclickSwapp(){
		// The origin text is saved before it is overwritten, so it can become the new destination.
		// An empty destination turns into the generic "your location" origin.
		Origen = TextVieworigen.getText().toString();
		String destino = TextViewdestino.getText().toString();
		btnadvertise_destino.setVisibility(View.GONE);
		btnadvertise_origen.setVisibility(View.GONE);
		if (destino.equals("")) {
			String placeName = getString(R.string.tu_ubicacion);
			TextVieworigen.setText(placeName);
		} else
			TextVieworigen.setText(TextViewdestino.getText().toString());
		TextViewdestino.setText(Origen);
		// The advertise icon shows only for a manually marked location.
		if (TextVieworigen.getText().toString().equals(getString(R.string.ubicacion_marcada)) && !TextVieworigen.getText().toString().equals(getString(R.string.tu_posision))) {
			btnadvertise_origen.setVisibility(View.VISIBLE);
		} else
			btnadvertise_origen.setVisibility(View.GONE);
		if (TextViewdestino.getText().toString().equals(getString(R.string.ubicacion_marcada)) && !TextViewdestino.getText().toString().equals(getString(R.string.tu_posision)))
			btnadvertise_destino.setVisibility(View.VISIBLE);
		else
			btnadvertise_destino.setVisibility(View.GONE);
		// Coordinates are swapped, and the existing markers are moved and re-iconed rather than
		// recreated, so the start and end icons stay with their new roles.
		LatLng aux = origenlat;
		origenlat = destlat;
		destlat = aux;
		if (origenlat != null && markerorigen != null) {
			markerorigen.setPosition(origenlat);
			markerorigen.setTitle(TextVieworigen.getText().toString());
			markerorigen.setIcon(icon_start_location);
			mMapInfo.setOrigenlat(origenlat);
			mMapInfo.setMarkerpointorigen(markerorigen);
		}
		if (destlat != null && markerdestino != null) {
			markerdestino.setPosition(destlat);
			markerdestino.setTitle(TextViewdestino.getText().toString());
			markerdestino.setIcon(icon_end_location);
			mMapInfo.setDestlat(destlat);
			mMapInfo.setMarkerpointdestino(markerdestino);
		}
		if (destlat != null && origenlat != null) {
			// The pending ride request is edited in place. Both ends get the swapped coordinates,
			// with the visible texts as notes.
			JSONObject ride_req = mMapInfo.getRidereq();
			if (ride_req != null) {
				try {
					JSONObject origin = ride_req.getJSONObject("origin");
					String nota = TextVieworigen.getText().toString();
					origin.put("lat", origenlat.getLatitude());
					origin.put("lon", origenlat.getLongitude());
					origin.put("note", nota);
					origin.put("accuracy", 6142);
					String destination = TextViewdestino.getText().toString();
					JSONObject jsondestino = ride_req.getJSONObject("destination");
					jsondestino.put("lat", destlat.getLatitude());
					jsondestino.put("lon", destlat.getLongitude());
					jsondestino.put("note", destination);
					jsondestino.put("accuracy", 6142);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (origenlat != null && destlat != null) {
				mMapInfo.setOrigenlat(origenlat);
				mMapInfo.setDestlat(destlat);
				mMapInfo.findRoute(1, 3, true);
			}
		}

	}
	@Override
	public void onCheckConnectivitySettings() {
		// The dialog is closed only when isOnresume is false; the Wi-Fi settings screen opens
		// either way.
		if (!isOnresume)
			dismissDialog();
		Intent myintent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivity(myintent);
	}

	@Override
	public void onDismiss() {
		if (!isOnresume)
			dismissDialog();
	}
	/**
	 * El metodo se hace cargo de cerrar cualquier dialog
	 */
	private void dismissDialog() {
		// Closes the dialog only while it is actually showing, then clears fragDialog so
		// showAlertDialog can create a new one. dismissAllowingStateLoss avoids the exception a
		// plain dismiss throws after the activity state has been saved.
		if (fragDialog != null && fragDialog.getDialog() != null && fragDialog.getDialog().isShowing()) {
			fragmentManager.popBackStack("", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			Log.i(TAG, "Dismissing allowing state loss... ");
			fragDialog.dismissAllowingStateLoss();
			fragDialog = null;
		}
	}

	private void showAlertDialog(int DialogTyype) {
		// Allows only one message dialog at a time, and none while isOnresume is true.
		if (fragDialog == null && !isOnresume) {
			fragDialog = new Dialog_Message();
			Bundle args = new Bundle();
			args.putInt("DialogType", DialogTyype);
			fragDialog.setArguments(args);
			Log.d(TAG, "Dialog");
			fragDialog.getDialog();
			fragDialog.show(fragmentManager, "error");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A held back key repeats, so only the first press is handled. The toolbar and menu reset
		// runs on every press, before the branches below.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			iniciarCarreraShowLogin =0;
			toolbar.setTitle("");
			toolbar.setNavigationIcon(R.mipmap.ic_menuaction);
			if (menuItemChat != null && !menuItemChat.isVisible()) {
				menuItemLOcation.setVisible(true);
				invalidateOptionsMenu();
			}
			// Order matters here: the first visible fragment takes the back press, drawers close
			// only when no fragment claimed it, and the exit dialog is the last fallback. Every
			// branch returns true, so the key never reaches the default handling.
			if (fragmentcarrera != null && fragmentcarrera.isVisible()) {
				fragmentcarrera.keyback(keyCode);
				btnNext.setVisibility(View.VISIBLE);
				return true;
			} else if (mfragmentSectionSearch != null && mfragmentSectionSearch != null && mfragmentSectionSearch.isVisible()) {
				mfragmentSectionSearch.keyDown(keyCode);
				return true;
			} else if (mFragmentPiqueras != null && mFragmentPiqueras.isVisible()) {
				mFragmentPiqueras.keyBack(keyCode);
				return true;
			} else if (fragmentcarrera != null && fragmentcarrera.isVisible()) {
				fragmentcarrera.keyback(keyCode);
				return true;
			} else if (mFragmentListFavoritos != null && mFragmentListFavoritos.isVisible()) {
				mFragmentListFavoritos.keyBack(keyCode);
				return true;
			} else if (mFragmentHistorialCarrera != null && mFragmentHistorialCarrera.isVisible()) {
				mFragmentHistorialCarrera.keyBack(keyCode);
				// The next button comes back only outside the FINAL, WAITING, RIDEBARCODE and
				// RIDESHARE states.
				if(estadoPrincipal!=StatePrincipal.FINAL&&estadoPrincipal!=StatePrincipal.WAITING&&estadoPrincipal!=StatePrincipal.RIDEBARCODE&&estadoPrincipal!=StatePrincipal.RIDESHARE){
					btnNext.setVisibility(View.VISIBLE);
				}
				return true;
			} else if (mFragmentBlackList != null && mFragmentBlackList.isVisible()) {
				mFragmentBlackList.keyBack(keyCode);
				if(estadoPrincipal!=StatePrincipal.FINAL&&estadoPrincipal!=StatePrincipal.WAITING&&estadoPrincipal!=StatePrincipal.RIDEBARCODE&&estadoPrincipal!=StatePrincipal.RIDESHARE){
					btnNext.setVisibility(View.VISIBLE);
				}
				return true;
			} else if (mFragmentPuntosFavoritos != null && mFragmentPuntosFavoritos != null && mFragmentPuntosFavoritos.isVisible()) {
				mFragmentPuntosFavoritos.keyDown(keyCode);
				if(estadoPrincipal!=StatePrincipal.FINAL)
					invalidateOptionsMenu();
				return true;
			} else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(GravityCompat.START);
				return true;
			} else if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
				mDrawerLayout.closeDrawer(GravityCompat.END);
				return true;
			} else if (mFragmentPiqueras != null && mFragmentPiqueras.isVisible()) {
				mFragmentPiqueras.keyBack(keyCode);
				return true;
			}else if (mfragmentBeaconList != null && mfragmentBeaconList.isVisible()) {
				mfragmentBeaconList.keyBack(keyCode);
				return true;
			}else if (keyCode == KeyEvent.KEYCODE_BACK) {
				Log.i("MyTab Back", "In MyTab ");
				showDialogBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	public void taxiCercaDelPasajero(StructGps lastGpsPointDriver) {	
		float DistanceTaxi = 0.0f;
		Location crd = new Location("point A");
		Location point = new Location("point B");
		if (lastGpsPointDriver != null) {
			
			// A distance of 0 from the driver means it must be computed here as a straight line
			// from the origin, in metres. If origenlat is null, DistanceTaxi stays 0 and the
			// announcement still fires.
			float distance_origin_taxi =lastGpsPointDriver.getDistorigin();
			
			if (distance_origin_taxi == 0) {
				if (origenlat != null) {
					crd.setLatitude(origenlat.getLatitude());
					crd.setLongitude(origenlat.getLongitude());

					point.setLatitude(lastGpsPointDriver.getLat());
					point.setLongitude(lastGpsPointDriver.getLon());
					DistanceTaxi = crd.distanceTo(point);
				}
			}else{
				DistanceTaxi =lastGpsPointDriver.getDistorigin();
			}
			// The passenger is alerted within 300 metres, and also for any negative distance.
			if (DistanceTaxi <= 300 || DistanceTaxi < 0) {
				yovoyTalk(DistanceTaxi);
			}
			
		}

	}
	public void updateUI(boolean isOpenSession) {
		if (!isOpenSession) {

			// A closed session with a stored token logs out; with an empty token, the login error
			// dialog is shown instead.
			token = preferens.Getsession(getApplicationContext());
			if (!token.isEmpty()) {
				logout();
			} else {
				MostrarDialogErrorLogin();
				token = "";
			}
		} else {
			estadoSession =1;
			// The menu title changes only once the options menu exists. estadoSession is set to 1
			// regardless.
			if(menuSesion!=null) {
				menuSesion.setTitle(R.string.cerrarsesion);
				updateNavigationView();
			}
		}
	}
}
