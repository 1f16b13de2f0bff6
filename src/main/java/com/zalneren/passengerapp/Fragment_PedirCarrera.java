/*
 * Builds the ride-request screen where a passenger enters a note and a passenger count, marks the
 * ride exclusive and picks a vehicle type, then starts the ride with one of two category buttons.
 * Both buttons call initRide, which checks that the origin is set and that large groups wrote a
 * note, then hands the data to the OnStateRide listener and goes back through the
 * OnChangeDataAutoComplete listener. Vehicle types come from a JSON list cached in preferences, or
 * from MainApp through the callbacks in mlistenerTipoVehiculo, which fill the spinner and refresh
 * the cache. The host must register its listeners through the setters before the user presses a
 * button, and its activity must implement OnFragmentInteractionListener.
 */
package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.xizzhu.simpletooltip.ToolTip;
import com.github.xizzhu.simpletooltip.ToolTipView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.ActionApp;
import com.zalneren.passengerapp.models.Category;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.OnStateRide;
import com.zalneren.passengerapp.models.Piqueras;
import com.zalneren.passengerapp.models.SpinnerTipoVehiculoAdapter;
import com.zalneren.passengerapp.models.TipoVehiculo;
import com.zalneren.passengerapp.models.Ubicacion;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Fragment_PedirCarrera extends Fragment {

    public static final String TAG = Fragment_PedirCarrera.class.getSimpleName();

    /**
     * Above this count a ride is only sent when the note has text, and the warning label asks for
     * one.
     */
    static final int MAX_PASAJEROS = 9;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Copied from the exclusive checkbox in initRide and passed on as the ride's exclusive flag.
     */
    Boolean tipoCarrera = false;
    /**
     * 1 while the origin is empty (set by setOrigenVacio), 0 otherwise; initRide sets it back to 0
     * once the note has text.
     */
    private int mOrigen_vacio = 0;
    private Button btnpedirtaxi, btn_turismo, btnshowFavorito, btnatras;
    Button btnfiltrarCarrera;
    SpinnerTipoVehiculoAdapter mSpinnerTipoVehiculoAdapter;
    public List<Piqueras> mListaPiuqeras;
    private Spinner mSpinnerpiqueras;
    private InputMethodManager inputMethodManager;
    private EditText notadecarrera;
    CheckBox checkBoxExclusive;
    private PreferensActivity preferensActivity;
    private ToolTipView toolTipView;
    /**
     * 0 means no count was given yet; onCreateView then shows 1 as a hint and leaves the field
     * empty.
     */
    int cantpasajeros = 0;
    private String mDetalle_Carrera = "";
    ScrollView mscrollViewNota;
    /**
     * Written back into the note field each time the view is built.
     */
    public String myNota = "";
    TextView txt_cant_paajeros, tv_origen_vacio;

    private ArrayList<TipoVehiculo> mlistaTipoVehiculos;

    private OnFragmentInteractionListener mListener;

    /**
     * Id of the chosen vehicle type, sent with the ride; the spinner, setTipoVehicle and
     * posicionTipoVehiculo all work on this id, not on a row position.
     */
    int tipoVehiculo = 0;

    public OnChangeDataAutoComplete mListenerAutoCompleteChange;
    private OnLoginListener mlistenerLogin;

    /**
     * p1 is stored under the key "keypiqueras" and p2 under ARG_PARAM2.
     */
    public static Fragment_PedirCarrera newInstance(String p1, String p2) {
        Fragment_PedirCarrera fragment = new Fragment_PedirCarrera();
        Bundle args = new Bundle();

        args.putString("keypiqueras", p1);
        args.putString(ARG_PARAM2, p2);
        fragment.setArguments(args);
        return fragment;
    }

    public Fragment_PedirCarrera() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance keeps its fields, such as cantpasajeros, myNota and tipoVehiculo,
        // across configuration changes, while onCreateView rebuilds the views.
        setRetainInstance(true);


        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Set by setOrigenVacio, so a call made before the view is built keeps the note tooltip from
     * appearing.
     */
    private boolean removeTooltip = false; // si es true no se muestra el tooltip de la nota

    private int typeRide = 0;
    Spinner mspinerTyveVehicle;

    private MainApp mMainApp;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mMainApp  = (MainApp) getActivity().getApplication();
    }

    /**
     * Handed to the piqueras filter through onShowFilterPiqueras; on any preference change it
     * reads the group flag again and shows or hides the second category button on the UI thread.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener listenerPreferences = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            final boolean hasTurismo = preferensActivity.getDiferentGroup(getActivity().getApplicationContext());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!hasTurismo) {
                        btn_turismo.setVisibility(View.GONE);
                    } else {
                        btn_turismo.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    Animation myAnimation;
    /**
     * Category values sent to initRide by the two buttons; these defaults hold unless the cached
     * options list has at least two entries.
     */
    private int valueTaxi = 0, valueTurismo = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Inflate the layout for this fragment
        View mview = inflater.inflate(R.layout.fragment_pedir_carrera, container, false);


        btnpedirtaxi = (Button) mview.findViewById(R.id.btnpedirtaxi); // PEDIR TAXI
        btn_turismo = (Button) mview.findViewById(R.id.btn_search_turismo);
        notadecarrera = (EditText) mview.findViewById(R.id.notaeditext); // TXT NOTA
        notadecarrera.setImeOptions(EditorInfo.IME_ACTION_DONE);
        preferensActivity = new PreferensActivity();
        mListaPiuqeras = new ArrayList<>();
        btnfiltrarCarrera = (Button) mview.findViewById(R.id.btnpiqueras); // FILTRO DE PIQUERAS
        checkBoxExclusive = (CheckBox) mview.findViewById(R.id.check_exclusivo);
        btnshowFavorito = (Button) mview.findViewById(R.id.btn_solofavoritos);
        tv_origen_vacio = (TextView) mview.findViewById(R.id.tv_insert_origen);
        txt_cant_paajeros = (TextView) mview.findViewById(R.id.txt_cant_pasajeros);
        mspinerTyveVehicle = (Spinner) mview.findViewById(R.id.spinner_tipos_vehiculo);
        // Built before any vehicle list is loaded and never set on the spinner; getTipoVehiculos
        // and the callbacks build the adapter that the spinner really uses.
        mSpinnerTipoVehiculoAdapter = new SpinnerTipoVehiculoAdapter(getActivity().getApplicationContext(), mlistaTipoVehiculos);
        myAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_tv);

        // obtener categorias y determinar id para cada boton
        String json = preferensActivity.getListOptionCategory(getActivity().getApplicationContext());
        Gson gson = new Gson();
        List<Category.Options> list = new ArrayList<>();
        Type type = new TypeToken<ArrayList<Category.Options>>() {
        }.getType();
        // Parses the cached category options; the first entry drives the taxi button and the
        // second drives the second button.
        list = gson.fromJson(json, type);

        // With options [{displayName "A", value 3}, {displayName "B", value 7}] the buttons read A
        // and B and call initRide with 3 and 7; with fewer than two entries the layout text and
        // the values 0 and 1 stay.
        if (list != null && list.size() >= 2) {
            btnpedirtaxi.setText(list.get(0).displayName);
            btn_turismo.setText(list.get(1).displayName);
            valueTaxi = list.get(0).value;
            valueTurismo = list.get(1).value;
        }

        // Hides the second category button when the stored group flag is false;
        // listenerPreferences applies the same rule after later changes.
        boolean hasTurismo = preferensActivity.getDiferentGroup(getActivity().getApplicationContext());
        if (!hasTurismo) btn_turismo.setVisibility(View.GONE);

        int padding = (int) getResources().getDimension(R.dimen.shape_padding);

        // PARA PEDIR LOS TIPOS DE VEHICULO
        getTipoVehiculos();

        if (!removeTooltip) { // TOOLTIP QUE RECUERDA ESCRIBIR LA NOTA
            ToolTip toolTip = new ToolTip.Builder()
                    .withText(getResources().getString(R.string.recuerda_nota))
                    .withTextSize(getResources().getDimension(R.dimen.shape_tooltip))
                    .withPadding(padding, padding, padding, padding)
                    .withBackgroundColor(getResources().getColor(R.color.celesteyvoy))
                    .withTextGravity(Gravity.CENTER)
                    .withCornerRadius(40f)
                    .build();
            toolTipView = new ToolTipView.Builder(getActivity()).withAnchor(notadecarrera).withToolTip(toolTip).withGravity(Gravity.TOP)
                    .build();
            toolTipView.show();
        }

        btnpedirtaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initRide(valueTaxi, v);
            }
        }); // BOTON PEDIR TAXI


        btnfiltrarCarrera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filter screen gets listenerPreferences, so a change made there can show or
                // hide the second category button.
                mListenerAutoCompleteChange.onShowFilterPiqueras(listenerPreferences);
            }
        });

        btnshowFavorito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListenerAutoCompleteChange.onShowSelectFavorite();
            }
        });

        // borrar el tooltip al tocar el edittext
        notadecarrera.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching the note drops the tooltip and goes back to resize mode, which a touch
                // on the passenger field switches off; returning false lets the EditText still
                // take focus and place the cursor.
                if (toolTipView != null)
                    toolTipView.remove();

                notadecarrera.requestLayout();
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                return false;
            }
        });

        notadecarrera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notadecarrera.requestLayout();
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });


        // INICIA CARRERA TURISMO
        btn_turismo.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                initRide(valueTurismo, v);
            }
        });

        // PARA LA CATEGORIA DE VEHICULO selecionar
        mspinerTyveVehicle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Keeps only the id of the chosen type; that id is what reaches onInitialRide.
                TipoVehiculo mtipovehiculo = (TipoVehiculo) mspinerTyveVehicle.getSelectedItem();

                if (mtipovehiculo != null) {
                    tipoVehiculo = mtipovehiculo.id;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        notadecarrera.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // i2 is the number of characters just added, so the tooltip goes away with the
                // first typed character and not on deletions.
                if ((i2 > 0) && toolTipView != null) toolTipView.remove();
                // While the origin is empty the help text shows only as long as the note is empty;
                // any text hides it.
                if (mOrigen_vacio == 1) {
                    if (charSequence.length() == 0) {
                        tv_origen_vacio.setText(R.string.ayuda_ubicarte);
                        tv_origen_vacio.setVisibility(View.VISIBLE);
                    } else {
                        tv_origen_vacio.setVisibility(View.GONE);

                    }
                }
                // An empty passenger field counts as 1, matching its hint; for example "12" with
                // an empty note shows the note-required warning, and typing one character hides
                // it.
                String number = txt_cant_paajeros.getText().toString();

                int cantidad = 1;
                if (!number.isEmpty()) cantidad = Integer.parseInt(number);


                // Above MAX_PASAJEROS passengers the warning stays until the note has text.
                if (cantidad > MAX_PASAJEROS && (!notadecarrera.getText().toString().equals(""))) {
                    tv_origen_vacio.setVisibility(View.GONE);
                } else if (cantidad > MAX_PASAJEROS) {
                    tv_origen_vacio.setText(R.string.ingrese_nota_por_cant_pasajeros);
                    tv_origen_vacio.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        txt_cant_paajeros.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An empty field leaves the warning as it is; 10 or more shows the note-required
                // text, and 9 or fewer hides the label.
                if (!(charSequence.toString()).isEmpty()) {
                    if (Integer.parseInt(charSequence.toString()) > MAX_PASAJEROS) {
                        tv_origen_vacio.setText(R.string.ingrese_nota_por_cant_pasajeros);
                        tv_origen_vacio.setVisibility(View.VISIBLE);
                    } else {
                        tv_origen_vacio.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        txt_cant_paajeros.setOnTouchListener(new View.OnTouchListener() {
                                                 @Override
                                                 public boolean onTouch(View v, MotionEvent motionEvent) {
                                                     // Stops the window from resizing while the passenger
                                                     // count is being typed; returning false keeps the
                                                     // normal touch handling.
                                                     if (getActivity() != null)
                                                         getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                                                     return false;
                                                 }
                                             }
        );

        txt_cant_paajeros.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's next action drops the tooltip, turns resizing back on and moves
                // focus to the note; returning false lets default handling go on.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {  // PRESIONAR EL SIGUIENTE
                    if (toolTipView != null) toolTipView.remove();
                    if (getActivity() != null)
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    notadecarrera.requestFocus();
                }
                return false;
            }
        });


        // Puts the retained note and count back into the new views; a count of 0 becomes 1 shown
        // only as a hint, so the field stays empty and initRide falls back to 1.
        notadecarrera.setText(myNota);
        if (cantpasajeros == 0) {
            cantpasajeros = 1;
            txt_cant_paajeros.setHint(String.valueOf(cantpasajeros));
        } else {
            txt_cant_paajeros.setText(String.valueOf(cantpasajeros));
        }
        return mview;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The location menu item is hidden while this screen is shown.
        MenuItem mitem = menu.findItem(R.id.ic_menulocation);
        mitem.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the interface; otherwise attaching fails with a
            // ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * keyCode is not used; back is delegated to onGoBack only when that listener is set.
     */
    public void keyback(int keyCode) {
        if (mListenerAutoCompleteChange == null) return;
        mListenerAutoCompleteChange.onGoBack();
    }

    /**
     * Can be called before the view exists; the flag still gates the help text later, and
     * removeTooltip stops the note tooltip in the next onCreateView.
     */
    public void setOrigenVacio() {
        mOrigen_vacio = 1;
        if (tv_origen_vacio != null)
            tv_origen_vacio.setVisibility(View.VISIBLE);
        removeTooltip = true;
    }

    public void setAgregarDetalle(String detalle) {
        this.mDetalle_Carrera = detalle;
    }

    public void setChangeColorFavortie() {
        if (btnshowFavorito != null && getActivity() != null) {
            Drawable d = getActivity().getResources().getDrawable(R.drawable.ic_heart);
            btnshowFavorito.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
    }

    OnStateRide listenerstateride;

    /**
     * Reads the form, hides the keyboard, settles the passenger count, then picks one of three
     * outcomes: origin help, note-required warning, or sending the ride. type is the category
     * value of the button that was pressed.
     */
    void initRide(int type, View v) {
        String mDetalle = notadecarrera.getText().toString();

        tipoCarrera = checkBoxExclusive.isChecked();

        String number = txt_cant_paajeros.getText().toString();

        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Runs before the checks, so it animates a warning that an earlier edit already made
        // visible.
        if (tv_origen_vacio.getVisibility() == View.VISIBLE && myAnimation != null) {
            tv_origen_vacio.startAnimation(myAnimation);
        }

        // An empty field or "0" both give 1 passenger.
        if (!number.isEmpty() && Integer.parseInt(number) != 0) {
            cantpasajeros = Integer.parseInt(number);
        } else {
            cantpasajeros = 1; // Default
        }


        // A note counts as enough detail in place of an origin and clears the flag until
        // setOrigenVacio is called again.
        if (!mDetalle.equals("") && mOrigen_vacio == 1) mOrigen_vacio = 0;

        // For example, with no origin and an empty note, the help text shows and nothing is sent;
        // with count "12" and an empty note the note-required text shows instead; with count "12"
        // and note "x" the ride is sent for 12 passengers.
        if (mOrigen_vacio == 1) {
            if (toolTipView != null) toolTipView.remove();
            tv_origen_vacio.setText(R.string.ayuda_ubicarte);
            tv_origen_vacio.setVisibility(View.VISIBLE);

        } else if (!(cantpasajeros <= MAX_PASAJEROS) && mDetalle.isEmpty()) {
            tv_origen_vacio.setText(R.string.ingrese_nota_por_cant_pasajeros);
            tv_origen_vacio.setVisibility(View.VISIBLE);

        } else {
            // Without a ride listener nothing is sent and the method returns early, so the form
            // keeps its values.
            if (listenerstateride != null) {
                listenerstateride.onInitialRide(mDetalle, tipoCarrera, cantpasajeros, tipoVehiculo, type);
            } else {
                Log.d(TAG, "LISTENER NNULL");
                return;
            }

            // The form is cleared only after the ride is handed off; these setText calls also run
            // the two text watchers above.
            notadecarrera.setText("");
            txt_cant_paajeros.setText("");
            checkBoxExclusive.setChecked(false);
            if (mListenerAutoCompleteChange == null) return;
            mListenerAutoCompleteChange.onGoBack();


        }
    }


    public void favoritoNoMarcado() {
        if (btnshowFavorito != null && getActivity() != null) {
            Drawable d = getActivity().getResources().getDrawable(R.drawable.ic_favorite_border_black_24dp);
            btnshowFavorito.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
    }

    public void setTipoVehicle(int id) {
        tipoVehiculo = id;
    }

    public void setOnLoginListener(OnLoginListener listener) {
        mlistenerLogin = listener;
    }

    public void setAgregarCantidadPasajeros(int cantidad) {
        this.cantpasajeros = cantidad;
    }

    public void setInitailstateride(OnStateRide listener) {
        this.listenerstateride = listener;
    }

    public void setListenerOnChangeData(OnChangeDataAutoComplete listener) {
        this.mListenerAutoCompleteChange = listener;
    }

    /**
     * An empty cached string means no types are stored, so MainApp is asked for them with
     * mlistenerTipoVehiculo and the login listener; otherwise the cache is parsed and the spinner
     * reselects tipoVehiculo.
     */
    void getTipoVehiculos() {
        if (getActivity().getApplicationContext() != null) {
            preferensActivity = new PreferensActivity();
            // onActivityCreated, which also sets it, runs only after onCreateView.
            mMainApp = (MainApp) getActivity().getApplication();
            String listatipos = preferensActivity.getListaTipoVehiculos(getActivity().getApplicationContext());
            // The else branch fills mlistaTipoVehiculos, which posicionTipoVehiculo searches on
            // the next line.
            if (listatipos.equals(""))
                mMainApp.getTypeVehicles(mlistenerTipoVehiculo, mlistenerLogin);
            else {
                mlistaTipoVehiculos = new Gson().fromJson(listatipos, new TypeToken<ArrayList<TipoVehiculo>>() {
                }.getType());
                mSpinnerTipoVehiculoAdapter = new SpinnerTipoVehiculoAdapter(getActivity().getApplicationContext(), mlistaTipoVehiculos);
                mspinerTyveVehicle.setAdapter(mSpinnerTipoVehiculoAdapter);
                mspinerTyveVehicle.setSelection(posicionTipoVehiculo(tipoVehiculo));
            }

        }
    }

    /**
     * The spinner position of the vehicle type with this id in mlistaTipoVehiculos, or 0 (the
     * first row) when none has it.
     */
    private int posicionTipoVehiculo(int id) {
        // Example: with ids [4, 7, 9], id 7 gives 1 and id 5 gives 0; a null list also gives 0.
        for (int i = 0; mlistaTipoVehiculos != null && i < mlistaTipoVehiculos.size(); i++) {
            if (mlistaTipoVehiculos.get(i).id == id) return i;
        }
        return 0;
    }

    /**
     * Callbacks from MainApp's vehicle-type request; each of them uses getActivity, and two of
     * them return at once while it is null.
     */
    final ActionApp.TipoVehicluosListener mlistenerTipoVehiculo = new ActionApp.TipoVehicluosListener() {
        @Override
        public void onCantGetVehicleType() {
            if (getActivity() != null) {
                {
                    String listavehiculos = preferensActivity.getListaTipoVehiculos(getActivity().getApplicationContext());
                    // Only a non-empty cached string is parsed. The spinner then reselects the
                    // row whose id is tipoVehiculo.
                    if (listavehiculos != null && !listavehiculos.isEmpty()) {
                        Gson gson = new Gson();
                        Type type = new TypeToken<ArrayList<TipoVehiculo>>() {
                        }.getType();
                        mlistaTipoVehiculos = gson.fromJson(listavehiculos, type);
                        mSpinnerTipoVehiculoAdapter = new SpinnerTipoVehiculoAdapter(getActivity().getApplicationContext(), mlistaTipoVehiculos);
                        mspinerTyveVehicle.setAdapter(mSpinnerTipoVehiculoAdapter); // SETEAR EL SPINNER DE TIPOS DE VEHICULO
                        mspinerTyveVehicle.setSelection(posicionTipoVehiculo(tipoVehiculo));
                    }
                }

            }
        }

        @Override
        public void onGettypeVehicle(ArrayList<TipoVehiculo> listTipoVehiculo) {
            // When the fragment has left its activity, the method returns before the spinner or
            // the cache is touched.
            if (getActivity() == null) return;

            // An empty result changes nothing; otherwise the spinner shows the fresh list from its
            // first row, and mlistaTipoVehiculos keeps its earlier value.
            if (listTipoVehiculo.size() > 0) {
                if (getActivity().getApplicationContext() != null) {
                    mSpinnerTipoVehiculoAdapter = new SpinnerTipoVehiculoAdapter(getActivity().getApplicationContext(), listTipoVehiculo);
                    mspinerTyveVehicle.setAdapter(mSpinnerTipoVehiculoAdapter); // SETEAR EL SPINNER DE TIPOS DE VEHICULO
                }
                Gson gson = new Gson();
                String stringTypeVehicle = gson.toJson(listTipoVehiculo);
                // Caches the list as JSON under "listavehiculos" so that the next getTipoVehiculos
                // reads it from preferences.
                preferensActivity.setTipoVehiculos("listavehiculos", stringTypeVehicle, getActivity().getApplicationContext());
            }
        }

        @Override
        public void onNotChangeEtag() {
            if (getActivity() == null) return;
            // Leaves mlistaTipoVehiculos empty, so posicionTipoVehiculo returns 0 until a list is
            // parsed again; the spinner's adapter is not touched.
            mlistaTipoVehiculos = new ArrayList<>();
            String listavehiculos = preferensActivity.getListaTipoVehiculos(getActivity().getApplicationContext());
            if (!listavehiculos.equals("")) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<Ubicacion>>() {
                }.getType();
                List<Piqueras> listpiqueras2 = gson.fromJson(listavehiculos, type);
            }
        }
    };

    /**
     * Implemented by the host activity, which onAttach requires; onButtonPressed forwards a Uri
     * through it while the fragment is attached.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
