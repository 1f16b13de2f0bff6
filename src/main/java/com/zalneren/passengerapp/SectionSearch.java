/*
 * Lets the passenger pick a trip origin or destination in one of three ways: typing into an
 * autocomplete field backed by PlacesAutoCompleteAdapter, tapping a fixed location row (current
 * position or pick on map), or tapping a saved favorite place. The fragment arguments set the
 * mode. A "keyvalue" equal to "Origen" sets origen to 0, anything else sets it to 1, and that
 * number is sent to the OnChangeDataAutoComplete listener with the location rows and favorites
 * choices and picks which callback an autocomplete choice uses. Favorites come from a JSON string
 * cached in preferences. When nothing is cached, an ActionApp request fetches them and its results
 * come back through mlistaFavoritePlace. Each accepted selection hides the keyboard, reports the
 * choice and then calls onGoBack. setValues, setShowDisconnect and setHideDisconnect read views,
 * so they need onCreateView to have run first.
 */
package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.ActionApp;
import com.zalneren.passengerapp.models.FrameUbicacionAdapter;
import com.zalneren.passengerapp.models.MapInfo;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.PlacesAutoCompleteAdapter;
import com.zalneren.passengerapp.models.Ubicacion;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class SectionSearch extends Fragment {

    public static final String TAG = "SectionSearch";
    public static GoogleApiClient mgoogleApiClient;

    PlacesAutoCompleteAdapter autoCompleteAdapter;
    AutoCompleteTextView autoCompleteTextViewtxt;


    private OnChangeDataAutoComplete mlistenerChangeData;
    /**
     * Search mode: 0 for origin, 1 for destination. It is set in onCreateView and setValues and
     * passed to the listener with location rows and favorites choices.
     */
    private int origen = 0;

    /**
     * Passed to ActionApp.GetLugarFrecuentesAsync when favorites must be fetched. It stays null
     * until setOnloguinListener is called.
     */
    private OnLoginListener listenrLoguin;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Compared after trimming both sides, and case-sensitive. A key of " Origen " selects origin,
     * while "origen" selects destination.
     */
    String typeSerch = "Origen";

    MapInfo mapsInfo;
    private FrameLayout mFragmentFavoritos;
    private FrameLayout mFragmentUbicacion;
    private ListView listviewUbicacion;
    private String[] TagTitles, mItemFavoritosArray;
    private ImageButton btnclear;

    FrameUbicacionAdapter ubicationAdapter;
    InputMethodManager inputMethodManager;

    private ListView mlistaubicacionFavorita;
    /**
     * Taps on the location rows and the favorites are ignored while this is 0. It starts at 1 and
     * takes whatever value setShowDisconnect or setHideDisconnect receives. Autocomplete choices
     * do not check it.
     */
    private int mPassengerDesconectado = 1;
    private TextView textDesconectado;

    /**
     * Backs the favorites ListView so a clicked row index maps to the same Ubicacion. It is
     * replaced whenever a new adapter is set, and kept as it was when the async result is null.
     */
    ArrayList<Ubicacion> listaUbicacionFavoritas;

    public PreferensActivity preferensActivity;
    LinearLayout mcontainerLoad, mcontainerReintentar;
    Button btnReintentar;

    private TextView tv_empty;

    /**
     * Handed to PlacesAutoCompleteAdapter so the adapter can ask the fragment to refresh its
     * suggestion list.
     */
    public interface OnNotifyList {
        void onNotifyPlaceList();
    }

    /**
     * Stores the two strings under param1 and param2, which onCreate reads. onCreateView then
     * reads the "keyvalue" and "keydata" arguments and overwrites both fields.
     */
    public static SectionSearch newInstance(String param1, String param2) {
        SectionSearch fragment = new SectionSearch();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SectionSearch() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    /**
     * Receives the outcome of the favorites request started in getListaFavoritos. The three
     * handlers with bodies first check getActivity, so results that arrive after detach are
     * dropped.
     */
    final ActionApp.OnFavoritePlace mlistaFavoritePlace = new ActionApp.OnFavoritePlace() {
        @Override
        public void ongetFavoritePlace(ArrayList<Ubicacion> lista, int lastupdate) {

            // Unlike the failure handlers, which post to the UI thread, this touches views
            // directly, so it assumes it is called on the main thread. A null list shows the empty
            // text instead, and the loader is hidden in both cases.
            if (getActivity() != null) {
                if (lista != null) {
                    listaUbicacionFavoritas = lista;
                    if (getActivity().getApplicationContext() != null)
                        mlistaubicacionFavorita.setAdapter(new FrameUbicacionAdapter(getActivity().getApplicationContext(), lista, false));
                }
                else {
                    mlistaubicacionFavorita.setEmptyView(tv_empty);
                }
                mcontainerLoad.setVisibility(View.GONE);
            }

        }

        @Override
        public void onRemoveFavoritePlace(Ubicacion ubicacionfavorita, ArrayList<Ubicacion> lista) {

        }

        @Override
        public void onCantSetFavoritePlace() {
        }

        @Override
        public void onCantGetFavoritePlace() {
            // On failure the loader and the list are hidden and the retry panel is shown. Its
            // button calls getListaFavoritos again.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mcontainerLoad.setVisibility(View.GONE);
                        mlistaubicacionFavorita.setVisibility(View.GONE);
                        mcontainerReintentar.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        @Override
        public void onNotChangeList() {

        }

        @Override
        public void onNotMethod() {
            // Stops the loader and sets the empty text as the favorites list's empty view.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mcontainerLoad.setVisibility(View.GONE);
                        mlistaubicacionFavorita.setEmptyView(tv_empty);
                    }
                });
            }
        }

        @Override
        public void onShouldUpdate() {

        }
    };

    final OnNotifyList mlistaNotify = new OnNotifyList() {
        @Override
        public void onNotifyPlaceList() {
            // Refreshes only while attached to an activity and after onCreateView has built the
            // adapter.
            if (getActivity() != null) {
                if (autoCompleteAdapter != null)
                    autoCompleteAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_section_search, container, false);
        preferensActivity = new PreferensActivity();
        autoCompleteTextViewtxt = (AutoCompleteTextView) rootView.findViewById(R.id.autocompletetext);

        mcontainerReintentar = (LinearLayout) rootView.findViewById(R.id.container_reintentarpuntos);
        btnReintentar = (Button) rootView.findViewById(R.id.btn_reintentarPuntos);
        mcontainerLoad = (LinearLayout) rootView.findViewById(R.id.container_loadPuntos);

        tv_empty = (TextView) rootView.findViewById(R.id.emptyListView);

        autoCompleteAdapter = new PlacesAutoCompleteAdapter(getActivity(), android.R.layout.simple_list_item_1, mlistaNotify);
        autoCompleteTextViewtxt.setSelectAllOnFocus(true);

        mapsInfo = new MapInfo(getActivity().getApplicationContext());
        mapsInfo.setContext(getActivity());

        autoCompleteTextViewtxt.setAdapter(autoCompleteAdapter);
        autoCompleteTextViewtxt.setFocusable(true);
        autoCompleteTextViewtxt.requestFocus();

        // Both arguments must be present and non-null, or the trim and isEmpty calls below throw.
        mParam1 = getArguments().getString("keyvalue");
        mParam2 = getArguments().getString("keydata");

        // For example, "Origen" gives the origin hint and origen 0, and "Destino" gives the
        // destination hint and origen 1.
        if (mParam1.trim().equals(typeSerch.trim())) {
            autoCompleteTextViewtxt.setHint(R.string.origin);
            // Prefilled text sets the adapter's no-search flag. The text watcher is registered
            // later, so this setText neither clears that flag nor hides the panels. The first
            // typed character clears it.
            if (!mParam2.isEmpty()) {
                autoCompleteAdapter.setNotSearch(true);
            }
            autoCompleteTextViewtxt.setText(mParam2);
            origen = 0;
        } else {
            autoCompleteTextViewtxt.setHint(R.string.destination);
            autoCompleteTextViewtxt.setText(mParam2);
            if (!mParam2.isEmpty()) {
                autoCompleteAdapter.setNotSearch(true);
            }
            origen = 1;
        }


        // Forces the soft keyboard open so the user can type at once. It is requested again near
        // the end of setup, after the field takes focus.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInputFromWindow(autoCompleteTextViewtxt.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        inputMethodManager.showSoftInput(autoCompleteTextViewtxt, InputMethodManager.SHOW_IMPLICIT);

        mFragmentFavoritos = (FrameLayout) rootView.findViewById(R.id.framefavoritos);
        mFragmentUbicacion = (FrameLayout) rootView.findViewById(R.id.frameubicacion);

        TagTitles = getResources().getStringArray(R.array.listFrameUbicationArray);
        mItemFavoritosArray = getResources().getStringArray(R.array.listFramefavoritos);

        listviewUbicacion = (ListView) rootView.findViewById(R.id.listubicacion);

        mlistaubicacionFavorita = (ListView) rootView.findViewById(R.id.listalugaresfrecuentes);

        mlistaubicacionFavorita.setEmptyView(rootView.findViewById(R.id.emptyListView));

        ArrayList<Ubicacion> mubicacion = new ArrayList<Ubicacion>();

        // getLocation must return non-null here. When the stored location is empty, the
        // current-location row is left out and the list holds only the map-pick row. Otherwise the
        // current-location row comes first.
        boolean sinUbicacionGPS = preferensActivity.getLocation(getActivity().getApplicationContext()).equals("");

        if (!(sinUbicacionGPS))
            mubicacion.add(new Ubicacion(R.mipmap.ic_location, TagTitles[0], 0, 0, "", sinUbicacionGPS ? 1 : 0, false));

        mubicacion.add(new Ubicacion(R.mipmap.ic_origen, TagTitles[1], 0, 0, "", 0, true));

        ubicationAdapter = new FrameUbicacionAdapter(getActivity().getApplicationContext(), mubicacion, true);

        mapsInfo = new MapInfo(getActivity().getApplicationContext());

        // When nothing is cached, this shows the loader, and the list is filled later through
        // mlistaFavoritePlace.
        getListaFavoritos();

        listviewUbicacion.setAdapter(ubicationAdapter);

        btnclear = (ImageButton) rootView.findViewById(R.id.btnclear);
        autoCompleteTextViewtxt.setFocusable(true);
        autoCompleteTextViewtxt.requestFocus();
        autoCompleteTextViewtxt.performClick();
        inputMethodManager.showSoftInput(autoCompleteTextViewtxt, InputMethodManager.SHOW_IMPLICIT);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        mFragmentFavoritos.setVisibility(View.VISIBLE);
        mFragmentUbicacion.setVisibility(View.VISIBLE);
        textDesconectado = (TextView) rootView.findViewById(R.id.errorsincomunicacion);

        // setText fires the text watcher first. If the panels were visible, the watcher hides
        // them, so the setVisibility calls after it are what leave both panels shown.
        btnclear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoCompleteTextViewtxt.clearListSelection();
                if (origen == 0) {
                    autoCompleteTextViewtxt.setHint(R.string.origin);
                } else {
                    autoCompleteTextViewtxt.setHint(R.string.destination);
                }
                autoCompleteTextViewtxt.setText("");
                mFragmentFavoritos.setVisibility(View.VISIBLE);
                mFragmentUbicacion.setVisibility(View.VISIBLE);
            }
        });

        autoCompleteTextViewtxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text clears both adapter flags. A search started from the keyboard
                // action, or a prefilled value, stops applying once the user edits.
                if (s.length() > 0) {
                    autoCompleteAdapter.setSearch(false);
                    autoCompleteAdapter.setNotSearch(false);
                }

                // The first change while the panels are visible hides them, even a change that
                // empties the field. Once hidden, they come back only when the text becomes empty.
                // For example, typing "a" hides them and deleting it shows them again.
                if (mFragmentFavoritos.getVisibility() == View.VISIBLE) {
                    mFragmentFavoritos.setVisibility(View.INVISIBLE);
                    mFragmentUbicacion.setVisibility(View.INVISIBLE);
                } else {
                    if (s.length() == 0) {
                        mFragmentFavoritos.setVisibility(View.VISIBLE);
                        mFragmentUbicacion.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        autoCompleteTextViewtxt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Suggestions are MyPlaces items. One with an empty placeid is ignored and the
                // screen stays open.
                if (adapterView.getAdapter().getItem(i) != null) {
                    MyPlaces itemautocomplete = (MyPlaces) adapterView.getAdapter().getItem(i);
                    if (!(itemautocomplete.placeid).isEmpty()) {
                        if (mlistenerChangeData == null) {
                            return;
                        }
                        // The position is sent first, then the field text as the origin or
                        // destination label chosen by origen. onGoBack comes last, after the
                        // keyboard is hidden.
                        mlistenerChangeData.onPositionFromAdress(itemautocomplete.loc, origen);
                        if (origen == 0) {
                            mlistenerChangeData.onChangeDataAutoCompleteOrigen(autoCompleteTextViewtxt.getText().toString());
                        } else {
                            mlistenerChangeData.onChangeDataAutoCompleteDestino(autoCompleteTextViewtxt.getText().toString());
                        }
                        inputMethodManager.hideSoftInputFromWindow(autoCompleteTextViewtxt.getWindowToken(), 0);
                        mlistenerChangeData.onGoBack();
                    }
                }
            }
        });

        autoCompleteTextViewtxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean consumed = false;
                // The keyboard search key sets the adapter's search flag and filters on the
                // current text. Any other action returns false so default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Log.d(TAG, "Log search value autocomplete");
                    String cadena = autoCompleteTextViewtxt.getText().toString();
                    autoCompleteAdapter.setSearch(true);
                    autoCompleteAdapter.getFilter().filter(cadena);
                    consumed = true;
                }
                return consumed;
            }
        });

        // With a stored location, taps on rows 0 and 1 pass through unchanged. Without one, the
        // single row 0 is passed as 1.
        listviewUbicacion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Without a stored location the first row is the map pick.
                itemPosition(sinUbicacionGPS ? i + 1 : i);
            }
        });

        mlistaubicacionFavorita.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked index reads listaUbicacionFavoritas, so that list must be the one
                // behind the current adapter. The copy keeps id, name, coordinates and detail, and
                // passes 0 and false for the last two constructor values.
                Ubicacion lugarFavorito = new Ubicacion(listaUbicacionFavoritas.get(i).getId(), listaUbicacionFavoritas.get(i).getItem(), listaUbicacionFavoritas.get(i).getLat(), listaUbicacionFavoritas.get(i).getLon(), listaUbicacionFavoritas.get(i).getDetalle_punto(), 0, false);
                itemPositionFavorite(i, lugarFavorito);
            }
        });

        btnReintentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the retry panel, shows the loader and reruns the load. Another failure
                // shows the retry panel again.
                mcontainerReintentar.setVisibility(View.GONE);
                mcontainerLoad.setVisibility(View.VISIBLE);
                getListaFavoritos();
            }
        });

        return rootView;

    }

    /**
     * Cached non-empty JSON is parsed with Gson into a list of Ubicacion and shown at once.
     * Otherwise the loader is shown and GetLugarFrecuentesAsync is started with 0 and the login
     * listener. Nothing happens while detached.
     */
    public void getListaFavoritos() {
        if (getActivity() != null) {
            String listadodeLugaresFavoritos = preferensActivity.getListadodeLugaresFavoritos(getActivity().getApplicationContext());
            if (listadodeLugaresFavoritos == null || listadodeLugaresFavoritos.isEmpty()) {
                mcontainerLoad.setVisibility(View.VISIBLE);
                ActionApp accion = new ActionApp();
                accion.GetLugarFrecuentesAsync(getActivity().getApplicationContext(), mlistaFavoritePlace, 0, listenrLoguin);
            } else {
                ArrayList<Ubicacion> listafavoritos = new ArrayList<>();

                Gson gson = new Gson();
                JsonArray jsonArray = new JsonArray();
                jsonArray = new JsonParser().parse(listadodeLugaresFavoritos).getAsJsonArray();
                // Malformed cached JSON makes parse or fromJson throw, since neither call is
                // wrapped in a handler.
                listafavoritos = gson.fromJson(listadodeLugaresFavoritos, new TypeToken<ArrayList<Ubicacion>>() {
                }.getType());
                listaUbicacionFavoritas = listafavoritos;
                mlistaubicacionFavorita.setAdapter(new FrameUbicacionAdapter(getActivity().getApplicationContext(), listafavoritos, false));

            }
        }
    }

    /**
     * keyCode is not read. Clears the stored value and the field, reshows the panels after the
     * text watcher has run, then leaves through onGoBack when a listener is set.
     */
    public void keyDown(int keyCode) {
        mParam2 = "";
        autoCompleteTextViewtxt.setText("");
        mFragmentFavoritos.setVisibility(View.VISIBLE);
        mFragmentUbicacion.setVisibility(View.VISIBLE);
        if (mlistenerChangeData == null) {
            return;
        }
        mlistenerChangeData.onGoBack();
    }
    
    /**
     * The index is not used; only the rebuilt favorite is forwarded, with origen. While
     * mPassengerDesconectado is 0, it returns before hiding the keyboard.
     */
    private void itemPositionFavorite(int i, Ubicacion itemFavorito) {

        if (mPassengerDesconectado == 0)
            return;

        inputMethodManager.hideSoftInputFromWindow(autoCompleteTextViewtxt.getWindowToken(), 0);

        if (mlistenerChangeData == null) {
            return;
        }
        mlistenerChangeData.onGetPositionFromFavoritePlace(origen, itemFavorito);

        mlistenerChangeData.onGoBack();
        return;
    }

    /**
     * Index 0 asks the listener for the device position and 1 opens the map picker. Both hide the
     * keyboard and go back, and both are skipped while mPassengerDesconectado is 0. Other indexes
     * do nothing.
     */
    private void itemPosition(int i) {
        switch (i) {
            case 0:

                if (mPassengerDesconectado == 0)
                    return;

                inputMethodManager.hideSoftInputFromWindow(autoCompleteTextViewtxt.getWindowToken(), 0);

                if (mlistenerChangeData == null) {
                    return;
                }
                mlistenerChangeData.onGetMyPosition(origen);

                mlistenerChangeData.onGoBack();
                break;
            case 1:

                if (mPassengerDesconectado == 0)
                    return;

                inputMethodManager.hideSoftInputFromWindow(autoCompleteTextViewtxt.getWindowToken(), 0);

                if (mlistenerChangeData == null) {
                    return;
                }
                mlistenerChangeData.onSelectPositionMap(origen);
                mlistenerChangeData.onGoBack();
                break;
            default:
                break;
        }
    }

    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    public void setOnloguinListener(OnLoginListener listrener) {
        listenrLoguin = listrener;
    }

    /**
     * Without this listener, the autocomplete, location-row, favorites and keyDown paths return
     * before calling it, and the fragment stays open.
     */
    public void setOnChangeDataListener(OnChangeDataAutoComplete listener) {
        mlistenerChangeData = listener;
    }

    /**
     * Uses the same mode rule as onCreateView but leaves the adapter's no-search flag alone. The
     * text watcher is already registered here, so setting non-empty text clears the adapter flags
     * and may hide the panels.
     */
    public void setValues(String key, String direccion) {
        if (key.trim().equals(typeSerch.trim())) {
            autoCompleteTextViewtxt.setHint(R.string.origin);
            autoCompleteTextViewtxt.setText(direccion);
            origen = 0;
        } else {
            autoCompleteTextViewtxt.setHint(R.string.destination);
            autoCompleteTextViewtxt.setText(direccion);
            origen = 1;
        }
    }

    /**
     * Stores the caller's value, where 0 blocks taps on the location rows and the favorites. The
     * disconnected text is shown whatever that value is.
     */
    public void setShowDisconnect(int mconnection) {
        mPassengerDesconectado = mconnection;
        textDesconectado.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the caller's value and hides the disconnected text. Taps on the location rows and the
     * favorites are allowed again only if the value is not 0.
     */
    public void setHideDisconnect(int mconnection) {
        mPassengerDesconectado = mconnection;
        textDesconectado.setVisibility(View.GONE);
    }
}
