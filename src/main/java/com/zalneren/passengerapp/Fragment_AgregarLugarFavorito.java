/*
 * Dialog that lets the user name and describe a favorite place for the position in the static
 * mPosition, then hands the result to an OnChangeDataAutoComplete listener. While the name is
 * typed, each change is checked against the favorite list stored as JSON in preferences. A match
 * shows a warning, relabels the add button as overwrite and sets the sobrescribir flag sent with
 * onAddFavoritePlace. Submitting an empty name shows an error instead of calling the listener.
 * mdescripcion must be set before the view is created, and mPosition before add is tapped.
 */
package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.Ubicacion;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * A simple {@link DialogFragment} subclass.
 * Interaction events are sent through the {@link OnChangeDataAutoComplete} listener.
 * Use the {@link Fragment_AgregarLugarFavorito#newInstance} factory method to
 * create an instance of this fragment.
 */

public class Fragment_AgregarLugarFavorito extends DialogFragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Static, so every instance shares it; it is read when add is tapped and passed on as is, even
     * when null.
     */
    public static LatLng mPosition;
    private String mParam1;
    private String mParam2;
    public Button btnAgregarFavorito;
    public Button btnSalir;
    /**
     * Pre-fills the detail field; it is read once, in onCreateView.
     */
    public String mdescripcion = "";
    private EditText nombreLugarFavorito;
    private EditText detalle_lugar_Favorito;
    private TextView tv_error_message;
    private OnChangeDataAutoComplete mListenerChangeData;
    String nombre_record_punto = "";
    private PreferensActivity preferens;
    public static final String TAG = Fragment_AgregarLugarFavorito.class.getSimpleName();
    TextView mtv_aviso;
    /**
     * True while the typed name matches a stored favorite; it tells the listener to replace that
     * entry rather than add a new one.
     */
    private boolean sobrescribir = false;

    public Fragment_AgregarLugarFavorito() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Fragment_AgregarLugarFavorito.
     */
    public static Fragment_AgregarLugarFavorito newInstance(String param1, String param2) {
        Fragment_AgregarLugarFavorito fragment = new Fragment_AgregarLugarFavorito();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_agregar_lugar_favorito, container, false);
        btnAgregarFavorito = (Button) view.findViewById(R.id.btn_agregar_lugares);
        btnSalir = (Button) view.findViewById(R.id.btn_salirDialog);
        nombreLugarFavorito = (EditText) view.findViewById(R.id.txtnombrelugar);
        detalle_lugar_Favorito = (EditText) view.findViewById(R.id.txt_detalle_lugar);
        detalle_lugar_Favorito.setText(mdescripcion);
        nombre_record_punto = getResources().getString(R.string.recordar_punto);
        mtv_aviso = (TextView)view.findViewById(R.id.tv_aviso_existe_nombre);
        tv_error_message = (TextView) view.findViewById(R.id.tv_message_error);

        if (mPosition != null)
        {
            Log.d(TAG,"Este es la posicion "+mPosition);
        }

        btnAgregarFavorito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener a tap does nothing and the typed text is kept.
                if(mListenerChangeData == null)
                    return;


                // Only a zero-length name is rejected; the name is sent untrimmed, while the
                // duplicate check below compares the trimmed text.
                if(nombreLugarFavorito.getText().toString().isEmpty()!= true)
                {
                    Log.d(TAG,"String "+detalle_lugar_Favorito.getText());
                    mListenerChangeData.onAddFavoritePlace(nombreLugarFavorito.getText().toString(),
                            detalle_lugar_Favorito.getText().toString(),mPosition,sobrescribir);
                    // Clearing the name fires onTextChanged with empty text, which returns early,
                    // so the warning, the button label and sobrescribir keep their last state.
                    nombreLugarFavorito.setText("");
                    detalle_lugar_Favorito.setText("");
                }else
                    {
                    if(getActivity() == null)
                        return;
                     // onClick already runs on the UI thread, so this runnable runs at once.
                     getActivity().runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             tv_error_message.setVisibility(View.VISIBLE);
                         }
                     });
                }
            }

        });

        btnSalir.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        nombreLugarFavorito.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Empty text skips every update, so a visible warning stays as it is until a
                // non-empty name is typed.
                if(sequence != null && sequence.length() > 0)
                {
                    tv_error_message.setVisibility(View.GONE);
                    //Verifica si ya existe el mismo nombre
                    if(verificarEXisteNombre(sequence.toString().trim()) == true){
                        mtv_aviso.setVisibility(View.VISIBLE);
                        btnAgregarFavorito.setText(getString(R.string.sobrescribir));
                        sobrescribir = true;
                    }
                    else
                    {
                        // The button label and flag are reset only on the change from match to no
                        // match, and the visible warning marks that change.
                        if(mtv_aviso.getVisibility() == View.VISIBLE)
                        {
                            mtv_aviso.setVisibility(View.GONE);
                            btnAgregarFavorito.setText(getString(R.string.agregrafavorito));
                            sobrescribir = false;
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return view;
    }


    /**
     * Loads the favorites JSON from preferences, parses it with Gson into Ubicacion items and
     * compares each item name by exact, case-sensitive equals. It returns false with no activity
     * or nothing stored. With "Casa" stored, typing "Casa " is trimmed to "Casa" and matches, but
     * "casa" does not.
     */
    private boolean verificarEXisteNombre(String nombre)
    {
        String itemJsonDirecciones = "";
        PreferensActivity sitio = new PreferensActivity();
        if(getActivity() != null)
        itemJsonDirecciones = sitio.getListadodeLugaresFavoritos(getActivity());

        if(itemJsonDirecciones != null && itemJsonDirecciones.equals("") != true)
        {
            Type type = new TypeToken<ArrayList<Ubicacion>>() {
            }.getType();
            ArrayList<Ubicacion> Lugarfavorito = new Gson().fromJson(itemJsonDirecciones, type);
            for (Ubicacion ubicacion : Lugarfavorito)
            {
                // Every stored entry must have a non-null item name, since equals is called on it.
                if(ubicacion.getItem().equals(nombre) == true)
                    return true;
            }
        }
        return false;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    public void setListenerChangeData(OnChangeDataAutoComplete listener)
    {
        mListenerChangeData = listener;
    }
}
