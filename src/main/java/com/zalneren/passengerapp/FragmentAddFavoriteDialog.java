package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalneren.passengerapp.Login.OnLoginListener;
import com.zalneren.passengerapp.models.ActionApp;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.Taxi;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentAddFavoriteDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentAddFavoriteDialog extends DialogFragment {
    /**
     * The arguments hold the driver key as param1 and the title as param2.
     */
    public static final String TAG = FragmentAddFavoriteDialog.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String STATE_TAXI = "taxi";
    String no_logroagregar_conductor="";
    private Button btnAddFavorito;
    private Button btnTerminarFavorito;
    private String mdriverkey;
    private String mTitleFavorite;
    private ImageView photoConductor;
    private Taxi mTaxistaSeleccecionado;
    private ActionApp actionApp;
    private OnChangeDataAutoComplete mListenerChangeComplete;

    public void dissmisDialog(){
    }


    TextView txtgraciasFavorite;

    public FragmentAddFavoriteDialog() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentAddFavoriteDialog.
     */
    public static FragmentAddFavoriteDialog newInstance(String param1, String param2) {
        // The key and title go into the arguments Bundle so they survive recreation and are read
        // back in onCreate.
        FragmentAddFavoriteDialog fragment = new FragmentAddFavoriteDialog();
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
            mdriverkey = getArguments().getString(ARG_PARAM1);
            mTitleFavorite = getArguments().getString(ARG_PARAM2);
        }
        // A dialog the system recreates gets back the taxi it was shown with.
        if (savedInstanceState != null && mTaxistaSeleccecionado == null) {
            mTaxistaSeleccecionado = savedInstanceState.getParcelable(STATE_TAXI);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_TAXI, mTaxistaSeleccecionado);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragmentadd_favorite_dialog, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(false);
        actionApp = new ActionApp();
        btnAddFavorito = (Button) view.findViewById(R.id.btnaddfavorito);
        btnTerminarFavorito= (Button) view.findViewById(R.id.btnterminar);
        photoConductor = (ImageView) view.findViewById(R.id.imagetaxista);
        no_logroagregar_conductor = getResources().getString(R.string.nose_logro_agregar);
        txtgraciasFavorite = (TextView) view.findViewById(R.id.titletaxist);

        // A non-empty title shows the driver from the selected taxi. This needs param2 set and
        // setTaxistaSeleccionado called before the dialog is shown; a recreated dialog has it
        // back from its saved state.
        if(!mTitleFavorite.equals("")){
            txtgraciasFavorite.setText(mTaxistaSeleccecionado.getDriver());
        }
        btnAddFavorito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // The dialog closes right after the request starts, without waiting for its result.
              // A null driver key only closes it.
              if(mdriverkey!=null)
              {
                  // The listener must be set before the request starts so the request can report
                  // its connection state to it.
                  actionApp.setListenerOnStateConnection(onLoginListener);
                  // The change listener from setOnChangeComplete is passed on as is and may still
                  // be null if it was never set.
                  actionApp.agregarConductorFavoritoIon(getActivity().getApplicationContext(),mdriverkey,mListenerChangeComplete);
                  getDialog().dismiss();
              }else{
                  getDialog().dismiss();
              }
            }
        });

        btnTerminarFavorito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The photo is loaded here, after onCreateView has found the ImageView. Nothing loads
        // unless the taxi was set before showing.
        if(mTaxistaSeleccecionado!=null && photoConductor!=null)
        {
            if(mTaxistaSeleccecionado.getPiquera()!=null)
            {
                // The getPiquera() value is used as the image URL. The person icon serves as both
                // placeholder and error image.
                Picasso.with(getActivity())
                        .load(mTaxistaSeleccecionado.getPiquera())
                        .fit()
                        .error(getResources().getDrawable(R.drawable.ic_person_black_24dp))
                        .placeholder(getResources().getDrawable(R.drawable.ic_person_black_24dp))
                        .into(photoConductor);
            }

        }

    }

    /**
     * Must be called before the dialog is shown, because the view setup and onActivityCreated read
     * this taxi. It is kept in the saved state, where only the fields the Taxi parcel carries
     * survive (the name, not the photo).
     */
    public void setTaxistaSeleccionado(Taxi mtaxiseleccionado){
        mTaxistaSeleccecionado = mtaxiseleccionado;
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

    public void setOnChangeComplete(OnChangeDataAutoComplete mlistenerchangecomplete){

        mListenerChangeComplete = mlistenerchangecomplete;
    }


    /**
     * Shows the bitmap returned by the task on the ImageView,
     * or the default person icon when there is none.
     */
    class GetFotoAsync extends AsyncTask<String, Void, Bitmap> {
        Bitmap fotoConductor = null;

        @Override
        protected Bitmap doInBackground(String... urls) {
            urls[0].toString();
            return fotoConductor;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if(result!=null){
                if(photoConductor!=null)
                {

                    photoConductor.setImageBitmap(result);
                }
            }else{
                photoConductor.setImageResource(R.drawable.ic_person_black_24dp);
            }
        }
    }
    private OnLoginListener onLoginListener;

    /**
     * Must be set before the add button is pressed, since the click hands this listener to
     * ActionApp.
     */
    public void setOnLoginListener(OnLoginListener mlistener){
        onLoginListener=mlistener;
    }
}
