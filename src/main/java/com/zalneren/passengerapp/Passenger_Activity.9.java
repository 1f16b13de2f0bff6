package com.zalneren.passengerapp;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.models.FavoriteSelect;
import com.zalneren.passengerapp.models.LocationHandler;
import com.zalneren.passengerapp.models.MapInfo;
import com.zalneren.passengerapp.models.StatePrincipal;
import com.zalneren.passengerapp.models.onDialogListener;
import com.zalneren.passengerapp.service.ServiceConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main passenger screen. It receives callbacks from Google API client connection, text-to-speech
 * init, dialogs, location updates and the ride-request fragment, so many of its fields are touched
 * from several entry points.
 */
public class Passenger_Activity
		extends AppCompatActivity
		implements View.OnFocusChangeListener,
				GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks,
				TextToSpeech.OnInitListener, onDialogListener, LocationHandler.LocationEvents,
				Fragment_PedirCarrera.OnFragmentInteractionListener {

	protected Location mLastLocation;
	public MapInfo mMapInfo;
	String carrera_activa;
	PreferensActivity preferens;
	private AlertDialog mAlertDialogAdvertise, mDialogCancelarCarrera, mDialogCancelarCarreraBarcode, mAlertDialogAdvertisePoint;
	// para hablar texto
	private TextToSpeech txtSpeech;
	private Fragment_ridechat mFragmentRideChat;
	private FragmentFavoriteList mFragmentListFavoritos;
	private Fragment_PuntosFavoritos mFragmentPuntosFavoritos;
	private Fragment_HistorialCarreras mFragmentHistorialCarrera;
	private BlackListFragment mFragmentBlackList;
	private Handler pingHandler;
	private JSONArray mFavoritosSeleccionados;
	private MapboxMap mMap;
	private boolean mTerminadoAlIniciar = false;
	private ImageButton btnOrigin, btnDestino, btnswap;
	private Button btncenter;
	private TextView TextVieworigen, TextViewdestino;
	private MarkerView markerorigen, markerdestino;
	Fragment_PedirCarrera fragmentcarrera;
	private int mDistanciaRelativa;
	private FloatingActionButton btnNext;
	private static final String TAG;
	private String token;
	// clave del cliente
	private String clientKey;
	private LatLng origenlat, destlat;
	private double mtiempo, mdistancia;
	private boolean istalk, mTextosoportado, cancelando;
	private int state;
	private SlidingUpPanelLayout slidingPaneLayout;
	public ArrayList<FavoriteSelect> lista_Fav_seleccionados;
	private StatePrincipal estadoPrincipal;
	private TextView txtCantGetRideShare;
	private ServiceConnection mService;
	private boolean isBound, isMapLoaded;

	/**
	 * In INICIO the next button shows only while none of the overlay fragments is visible.
	 * fragmentcarrera is null-checked, but the other fragments must already exist.
	 */
	private void habilitarOption() {
		if (estadoPrincipal == StatePrincipal.INICIO) {
			btnNext.setVisibility(View.VISIBLE);
			if (fragmentcarrera != null && fragmentcarrera.isVisible()) {
				btnNext.setVisibility(View.GONE);
			}
			if (mFragmentListFavoritos.isVisible()) {
				btnNext.setVisibility(View.GONE);
			}
			if (mFragmentPuntosFavoritos.isVisible()) {
				btnNext.setVisibility(View.GONE);
			}
			if (mFragmentHistorialCarrera.isVisible()) {
				btnNext.setVisibility(View.GONE);
			}
			if (mFragmentBlackList.isVisible()) {
				btnNext.setVisibility(View.GONE);
			}
		}
		// In every state except FINAL the centre button and the origin/destination controls are
		// turned back on.
		if (estadoPrincipal != StatePrincipal.FINAL) {
			btncenter.setVisibility(View.VISIBLE);
			TextVieworigen.setEnabled(true);
			TextViewdestino.setEnabled(true);
			btnDestino.setEnabled(true);
			btnOrigin.setEnabled(true);
		}
	}

	/**
	 * Hides the next and centre buttons and locks the origin/destination inputs. Whether the
	 * inputs are already locked is judged from btnDestino alone.
	 */
	private void desHabilitarOptions() {
		if (btnNext.getVisibility() == View.VISIBLE) {
			btnNext.setVisibility(View.GONE);
		}
		if (btncenter.getVisibility() == View.VISIBLE) {
			btncenter.setVisibility(View.GONE);
		}
		if (btnDestino.isEnabled()) {
			TextVieworigen.setEnabled(false);
			TextViewdestino.setEnabled(false);
			btnDestino.setEnabled(false);
			btnOrigin.setEnabled(false);
		}
	}

	String mSnipetorigen, mSnipetdestino;
	Icon icon_start_location;
	Icon icon_end_location;

	/**
	 * tipoBusqueda 0 places the origin marker and 1 places the destination marker. Existing
	 * markers are moved instead of added again, so each end has at most one marker.
	 */
	private void createMarker(final int tipoBusqueda) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (tipoBusqueda) {
					case 0:
						if (mMap != null) {
							if (markerorigen == null) {
								markerorigen = mMap.addMarker(new MarkerViewOptions()
										.title(TextVieworigen.getText().toString())
										.snippet(mSnipetorigen)
										.icon(icon_start_location)
										.position(origenlat));

							} else {
								markerorigen.setPosition(new LatLng(origenlat.getLatitude(), origenlat.getLongitude()));
								markerorigen.setIcon(icon_start_location);
								markerorigen.setTitle(TextVieworigen.getText().toString());
							}
						}

						mMap.animateCamera(CameraUpdateFactory.newLatLng(origenlat));

						if (markerorigen != null && markerdestino != null) {
							Location pointAl = new Location("point A");
							pointAl.setLatitude(origenlat.getLatitude());
							pointAl.setLongitude(origenlat.getLongitude());

							Location pointBl = new Location("point B");
							pointBl.setLatitude(destlat.getLatitude());
							pointBl.setLongitude(destlat.getLongitude());

							//Calculate distance
							float distance = pointAl.distanceTo(pointBl);
							// distanceTo gives metres. A route is requested only when both markers
							// exist and the points are more than 100 m apart in a straight line;
							// closer points show an error and clear the trip.
							if (distance > 100) {
								mMapInfo.setDestlat(destlat);
								mMapInfo.setOrigenlat(origenlat);
								mMapInfo.findRoute(state, 0, true);
								btnswap.setVisibility(View.VISIBLE);
							} else {
								showMessageComunicate(getString(R.string.error_dist));
								clear();
							}
						}
						break;
					case 1:
						if (mMap != null) {
							if (markerdestino == null) {
								markerdestino = mMap.addMarker(new MarkerViewOptions()
										.title(TextViewdestino.getText().toString())
										.snippet(mSnipetdestino)
										.position(destlat)
										.flat(true)
										.rotation(360f)
										.icon(icon_end_location));
							} else {
								markerdestino.setPosition(new LatLng(destlat.getLatitude(), destlat.getLongitude()));
								markerdestino.setIcon(icon_end_location);
								markerdestino.setTitle(TextViewdestino.getText().toString());
							}
						}
						if (markerorigen != null && markerdestino != null) {
							Location pointAl = new Location("point A");
							pointAl.setLatitude(origenlat.getLatitude());
							pointAl.setLongitude(origenlat.getLongitude());

							Location pointBl = new Location("point B");
							pointBl.setLatitude(destlat.getLatitude());
							pointBl.setLongitude(destlat.getLongitude());

							//Calculate distance
							float distance = pointAl.distanceTo(pointBl);
							if (distance > 100) {
								mMapInfo.setDestlat(destlat);
								mMapInfo.setOrigenlat(origenlat);
								mMapInfo.findRoute(state, 0, true);
								btnswap.setVisibility(View.VISIBLE);
							} else {
								showMessageComunicate(getString(R.string.error_dist));
								clear();
							}
						}
						break;
				}
			}
		});
	}

	/**
	 * Builds the street-ride request, stores it under PUNTOSDECARRERA and moves the state to
	 * RIDEBARCODE. The state changes even when the service is not bound; then only the stored copy
	 * exists.
	 */
	public String CreajsonRideStreet(String did) {
		JSONObject java_joke = null;
		try {
			java_joke = new JSONObject(
					"{\"msgtype\":\"ridereq\",\"origin\":{},\"destination\":{}}");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// seccion origen de la carrera
		try {
			JSONObject origen_ruta = java_joke.getJSONObject("origin");
			origen_ruta.put("note", TextVieworigen.getText().toString());
			// A missing point is sent as lat/lon 0 rather than left out.
			if (origenlat == null) {
				origen_ruta.put("lat", 0);
				origen_ruta.put("lon", 0);
			} else {
				origen_ruta.put("lat", origenlat.getLatitude());
				origen_ruta.put("lon", origenlat.getLongitude());
			}

			JSONObject destino_ruta = java_joke
					.getJSONObject("destination");
			destino_ruta.put("note", TextViewdestino.getText().toString());
			if (destlat == null) {
				destino_ruta.put("lat", 0);
				destino_ruta.put("lon", 0);
			} else {
				destino_ruta.put("lat", destlat.getLatitude());
				destino_ruta.put("lon", destlat.getLongitude());
			}

			// Duration and distance are added only when both are nonzero; a route with either
			// value at 0 sends neither.
			if (mdistancia != 0 && mtiempo != 0) {
				java_joke.put("duration", mtiempo);
				java_joke.put("dist", mdistancia);
			}

			token = preferens.Getsession(this);
			java_joke.put("token", token);
			// This replaces the "ridereq" msgtype from the template above, so the message goes out
			// as "enter".
			java_joke.put("msgtype", "enter");
			java_joke.put("id", clientKey);
			java_joke.put("did", did);
			java_joke.put("passengers", 1);
			java_joke.put("notes", "");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		preferens.setPuntosdeCarrera(Constants.PUNTOSDECARRERA,
				java_joke.toString(), getApplicationContext());
		estadoPrincipal = StatePrincipal.RIDEBARCODE;
		if (isBound) {
			mService.restoreEstadoApp();
			mService.setReconnect(1);
			mService.setCompartida(false);
			txtCantGetRideShare.setVisibility(View.GONE);
			mService.ProcesarCarrera(null);
		}
		return java_joke.toString();
	}

	/**
	 * Rebuilds the list from scratch on each call. Indexes stay dense: if only the 1st and 3rd
	 * entries are checked, their driver keys land at positions 0 and 1.
	 */
	public void set_Favoritos() {
		mFavoritosSeleccionados = new JSONArray();
		int k = 0;
		if (lista_Fav_seleccionados.size() > 0) {
			for (FavoriteSelect selectFav : lista_Fav_seleccionados) {
				if (selectFav.isChecked()) {
					try {
						mFavoritosSeleccionados.put(k, selectFav.driverKey);
						k++;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Centres the map at zoom 15 on the last location only when clientKey is empty and the map
		// has finished loading.
		if (clientKey.equals("")) {
			if (mLastLocation != null) {
				if (mMap != null && isMapLoaded) {
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(), mLastLocation
							.getLongitude()), 15));
				}
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "onConnectionFailed:" + connectionResult);
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			mTextosoportado = true;
		} else {
			Log.w(TAG, "TTS: Initilization Failed!");
			mTextosoportado = false;
		}
	}

	/**
	 * Spoken proximity warning with a falling threshold. With mDistanciaRelativa = 300: a distance
	 * of 250 adds the 300 message and drops the threshold to 200; a later 150 adds the 200 message
	 * and drops it to 100; a later 80 replaces the text with the final warning and sets it to 0. A
	 * distance above the threshold does nothing.
	 */
	public void yovoyTalk(float distancia) {
		String mensajeVoz = getResources().getString(
				R.string.aviso_taxicerca);
		int i = (int) distancia;
		if (i <= mDistanciaRelativa) {
			if (i <= mDistanciaRelativa && i > 200) {
				mensajeVoz = mensajeVoz + " "
						+ getResources().getString(R.string.taxi_proximo_300);
				mDistanciaRelativa = mDistanciaRelativa - 100;
			}
			if (i <= mDistanciaRelativa && i > 100) {
				mensajeVoz = mensajeVoz + " "
						+ getString(R.string.taxi_proximo_200);
				mDistanciaRelativa = mDistanciaRelativa - 100;
			}
			// A distance of exactly 100 matches no band, so only the base warning is given and the
			// threshold stays.
			if (i <= mDistanciaRelativa && i < 100) {
				mensajeVoz = getResources().getString(R.string.taxi_proximo);
				mDistanciaRelativa = 0;
			}
			if (mDistanciaRelativa >= 0 && istalk == false) {

				// preferencias de aviso: vibrar (0) y hablar (1)
				ArrayList<Boolean> notificacionPreferencias = preferens
						.getLIstCheckboxPreference(this);
				// Reaching 0 sets istalk, so after the final warning no further warnings are
				// given.
				if (mDistanciaRelativa == 0) {
					istalk = true;
				}
				if (notificacionPreferencias.get(0) && notificacionPreferencias.get(1)) {
					vibrar();
					if (mTextosoportado && txtSpeech != null) {
						txtSpeech.speak(mensajeVoz,TextToSpeech.QUEUE_FLUSH,null);
					}
				} else {
					if (notificacionPreferencias.get(0)) {
						vibrar();
					}
					if (notificacionPreferencias.get(1) && mTextosoportado && txtSpeech != null) {
						txtSpeech.speak(mensajeVoz,TextToSpeech.QUEUE_FLUSH,null);
					}
				}

			}
		}
	}

	public void vibrar() {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(2000);
		v.vibrate(100);
	}

	/**
	 * The motivo argument is not shown; the user always sees the generic login error.
	 */
	public void badLoginError(String motivo) {
		showMessageComunicate(getString(R.string.error_login));
	}

	/**
	 * The mensaje argument is not used; the dialog always shows the fixed "position not found"
	 * text.
	 */
	private void showDialogAdvertisePoint(String mensaje) {
		mAlertDialogAdvertisePoint = new AlertDialog.Builder(this)
				.setTitle("RideApp")
				.setMessage(getString(R.string.no_encontro_posicion))
				.setCancelable(true)
				.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setIcon(R.drawable.mapbox_info_icon_default)
				.show();

	}

	/**
	 * Cannot be dismissed by tapping outside; the user must answer Yes or No.
	 */
	private void MostrarAdvertiseCancelRide(final boolean cerrar,
											final boolean cerrarsesion) {
		mAlertDialogAdvertise = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.aviso)).setMessage(carrera_activa)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.SI),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
												int which) {
								// Pending pings are removed before the ride is left so none fire
								// against the ended ride.
								if (pingHandler != null) {
									pingHandler.removeCallbacksAndMessages(null);
								}

								cancelando = true;
								slidingPaneLayout.setOverlayed(true);
								slidingPaneLayout
										.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
								if (mFragmentRideChat != null) {
									mFragmentRideChat.clearMessageList();
								}
								// next runs before logout, so the ride is ended while the session
								// still exists.
								next(cerrarsesion);
								if (cerrar) {
									logout();
									updateUI(false);
								}
							}
						}).setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Confirms cancelling the ride. The "don't show again" checkbox is saved as soon as it is
	 * toggled, even if the dialog is then dismissed.
	 */
	private void MostrarDialogAlertCancelar() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();

		View view = inflater
				.inflate(R.layout.linear_dialog_cancelar, null);
		CheckBox check_no_mostrar_mensaje = (CheckBox) view
				.findViewById(R.id.check_no_mostrar_mensaje);
		check_no_mostrar_mensaje.setChecked(preferens
				.getCheckMensaje(getApplicationContext()));
		check_no_mostrar_mensaje
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						preferens.setCheckMensaje("mostrarmensaje",
								isChecked, getApplicationContext());
					}
				});

		builder.setView(view);
		builder.setCancelable(true);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.SI,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelRide();
					}
				});
		builder.setNegativeButton(R.string.NO,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining clears cancelando so later ride events are handled normally.
						cancelando = false;
						dialog.dismiss();
					}
				});
		mDialogCancelarCarrera = builder.create();
		mDialogCancelarCarrera.show();

	}

	/**
	 * Cannot be dismissed by tapping outside; Cancel is the only way out of the barcode ride
	 * dialog.
	 */
	private void MostrarDialogAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_carrera_barcode, null);
		builder.setView(view);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mTerminadoAlIniciar = true;
						// The cancel message is sent only when the service is bound and its
						// connection is open. The trip is cleared locally either way.
						if (mService != null && isBound) {
							// enviar un msg de cancel
							String puntosCancel = createCancelJson("cancel", "", "");
							if (mService.isOpen()) {
								mService.sendMessage(puntosCancel);
							}
						}

						clear();
						dialog.dismiss();
					}
				});
		mDialogCancelarCarreraBarcode = builder.create();
		mDialogCancelarCarreraBarcode.show();

	}
}
