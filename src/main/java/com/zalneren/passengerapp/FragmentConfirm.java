/*
 * Shows a confirmed taxi ride's plate, unit, driver, ride id, photos and fare, in a panel that
 * switches between a summary layout and a full detail layout. newInstance packs the ride data into
 * the arguments bundle, onCreate copies it into fields, onCreateView binds the views, loads the
 * photos and applies any cost already stored in mstructuraCost, and onActivityCreated fills the
 * texts and sets the cancel buttons' visibility. Later the caller pushes updates through setCost,
 * setConductor and setTextoCarreraIniciada. Listeners are plain fields filled by setters and
 * receive collapse, cancel and photo-preview events.
 */
package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.OnSelcetedData;
import com.zalneren.passengerapp.models.Taxi;
import com.zalneren.passengerapp.service.ServiceConnection;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class FragmentConfirm extends Fragment {

    public static final String TAG = FragmentConfirm.class.getSimpleName();

    /**
     * Bundle keys shared by newInstance and onCreate; only ARG_PARAMSHARE is public.
     */
    private static final String ARG_PLATE = "paramplate";
    private static final String ARG_RAID = "paramraid";
    private static final String ARG_UNIDAD = "paramunidad";
    private static final String ARG_CONDUCTOR = "paramconductor";
    private static final String ARG_PHOTOCONDUCTOR = "paramphotoconductor";
    public static final String ARG_PARAMSHARE = "iscompartida";
    private static final String ARG_PHOTOVEHICLE = "photovehiculo";

    private String mplate;
    private String mraid;
    private String munidad;
    private String mconductor;
    private boolean mCompartida = false;
    private String mfotoVh;

    public List<Taxi> listataxista;

    private OnCollapsedOrExpanded mlistenerCollapsedAction;
    private OnSelcetedData mlistenerSelectDataTaxi;
    ImageButton btn_collapsed;
    ImageView mFotoConductor;
    ImageView mFotoVehiculo;
    private RelativeLayout linearresumdetail;
    private RelativeLayout relativedetalle;
    TextView placatxt, raidtxt2, unidadtxt2;
    TextView conductortxt;
    TextView unidadtxt;
    TextView raidtxt;
    /**
     * Base URL of the driver photo; while null, no photo is requested and the layout's default
     * image stays.
     */
    String mfotoconductor = null;
    Button btncancelar;
    Button btncancelarcarrera;
    String iniciada="";
    /**
     * Last positive meter value, in cents, that setCost received.
     */
    int mcosto=0;
    TextView txtCost;
    TextView txtCost2;
    boolean miniciada=false;
    /**
     * Public, so a cost can be stored before the view exists; onCreateView applies it through
     * setCost, and setTextoCarreraIniciada may replace it with the cost saved in preferences.
     */
    public ServiceConnection.StructurCost mstructuraCost;
    OnChangeDataAutoComplete listenerChangeData;

    /**
     * Built in onCreateView from the arguments and handed to the preview listener; setConductor
     * keeps its driver name and photo current.
     */
    private Taxi mCUrrentTaxi;

    /**
     * One handler serves both photos and tells them apart by view id, sending CONDUCTOR (1) or
     * VEHICLE (2). setListenerSelectTaxi must have been called before a photo can be tapped, since
     * the listener is used without a null check.
     */
    final View.OnClickListener clicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.imagenConductor:
                    mlistenerSelectDataTaxi.onPreviewDataSelected(mCUrrentTaxi, CONDUCTOR);
                    break;
                case R.id.image_notificationdriver:
                    mlistenerSelectDataTaxi.onPreviewDataSelected(mCUrrentTaxi, VEHICLE);
                    break;
            }
        }
    };

    private static int VEHICLE = 2;
    private static int CONDUCTOR = 1;


    /**
     * Creates a new instance of this fragment with the given ride data.
     */
    public static FragmentConfirm newInstance(String plate, String raid, String unidad, String conductor, String photoConductor, boolean compartida, String photoVehiculo) {
        // All ride data travels in the arguments bundle, which the framework keeps when it
        // recreates the fragment.
        FragmentConfirm fragment = new FragmentConfirm();
        Bundle args = new Bundle();
        args.putString(ARG_PLATE, plate);
        args.putString(ARG_RAID, raid);
        args.putString(ARG_UNIDAD, unidad);
        args.putString(ARG_CONDUCTOR, conductor);
        args.putString(ARG_PHOTOCONDUCTOR, photoConductor);
        args.putBoolean(ARG_PARAMSHARE, compartida);
        args.putString(ARG_PHOTOVEHICLE, photoVehiculo);
        fragment.setArguments(args);
        return fragment;
    }
    public FragmentConfirm() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mplate = getArguments().getString(ARG_PLATE);
            mraid = getArguments().getString(ARG_RAID);
            munidad=getArguments().getString(ARG_UNIDAD);
            mconductor=getArguments().getString(ARG_CONDUCTOR);
            mfotoconductor=getArguments().getString(ARG_PHOTOCONDUCTOR);
            mCompartida=getArguments().getBoolean(ARG_PARAMSHARE);
            mfotoVh = getArguments().getString(ARG_PHOTOVEHICLE);
            // The raid argument must be non-null here, because equals is called on it; an empty id
            // skips the started check.
            if(!mraid.equals("")) {
                if (mraid.contains(getString(R.string.iniciada))) {
                    miniciada=true;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_fragment_confirm, container, false);
        placatxt=(TextView)view.findViewById(R.id.placatxt);
        unidadtxt=(TextView)view.findViewById(R.id.unidadtxt);
        conductortxt=(TextView)view.findViewById(R.id.conductortxt);
        raidtxt=(TextView)view.findViewById(R.id.raidId);
        mFotoConductor = (ImageView) view.findViewById(R.id.imagenConductor);
        btncancelar=(Button)view.findViewById(R.id.btncancelarc);
        raidtxt2=(TextView)view.findViewById(R.id.raidId1);
        unidadtxt2=(TextView)view.findViewById(R.id.unidadtxt1);
        linearresumdetail=(RelativeLayout)view.findViewById(R.id.resumdetalle);
        relativedetalle=(RelativeLayout)view.findViewById(R.id.fulldetalle);
        btncancelarcarrera=(Button)view.findViewById(R.id.btncancelarc1);
        mFotoVehiculo = (ImageView) view.findViewById(R.id.image_notificationdriver);
        iniciada=getResources().getString(R.string.iniciada);
        btn_collapsed=(ImageButton)view.findViewById(R.id.btn_expand_collapse);

        txtCost = (TextView) view.findViewById(R.id.txtCost);
        txtCost2 = (TextView) view.findViewById(R.id.txtCost2);
        mFotoConductor.setOnClickListener(clicklistener);
        mFotoVehiculo.setOnClickListener(clicklistener);

        // Only the values known from the arguments are filled in; the remaining slots are empty
        // strings, zeros or nulls.
        mCUrrentTaxi = new Taxi("", mfotoVh, mconductor, munidad, mplate, null, null, "", "", 0d, 0d, null, null, null, null, null, null, null, mfotoconductor, false, 0);


        if(mfotoconductor != null) {
            // The fixed suffix is appended to the stored URL as given; the person icon shows while
            // loading and stays if loading fails.
            Picasso.with(getActivity()).load(mfotoconductor + "=s80-c")
                    .error(getResources().getDrawable(R.drawable.ic_person_black_24dp))
                    .fit().placeholder(getResources().getDrawable(R.drawable.ic_person_black_24dp))
                    .into(mFotoConductor);
        }
        if(mfotoVh != null) {
            Picasso.with(getActivity()).load(mfotoVh + "=s80-c")
                    .fit().error(getResources().getDrawable(R.drawable.ic_local_taxi_black_24dp))
                    .placeholder(getResources().getDrawable(R.drawable.ic_local_taxi_black_24dp))
                    .into(mFotoVehiculo);
        }

        btn_collapsed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always sends 0 and leaves the toggle to the listener, so
                // setOnListenerSlidingAction must have been called before the first tap.
                mlistenerCollapsedAction.OnActionCollapsedExpanded(0);
            }
        });
        btncancelar.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Both cancel buttons send the same call with false, and do nothing while no
                // listener is set.
                if(listenerChangeData==null){
                    return;
                }

                listenerChangeData.onCancelRideForUser(false);
            }
        });

        btncancelarcarrera.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if(listenerChangeData==null){
                    return;
                }
                listenerChangeData.onCancelRideForUser(false);
            }
        });
        // Applies a cost stored before the view existed; setCost returns at once when that cost is
        // null.
        setCost(mstructuraCost);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        placatxt.setText(mplate);
        conductortxt.setText(mconductor);
        unidadtxt.setText(munidad);
        unidadtxt2.setText(munidad);

        // With an empty id, the id labels and the cancel buttons keep their layout state.
        if(mraid.equals("")){
            return;
        }
        // The id must contain a hyphen, and the part after the first hyphen is shown: "abc-42-x"
        // splits into "abc", "42", "x" and shows "42". An id without a hyphen throws.
        String partesRaid[]=mraid.split("-");
        raidtxt2.setText(partesRaid[1]);
        raidtxt.setText(partesRaid[1]);

        if(mraid.contains(getResources().getString(R.string.iniciada))) {
            btncancelar.setVisibility(View.GONE);
            btncancelarcarrera.setVisibility(View.GONE);
        }
        // Checked after the started case, so a shared ride that has started ends with INVISIBLE
        // buttons, which keep their space in the layout.
        if(mCompartida){
            btncancelar.setVisibility(View.INVISIBLE);
            btncancelarcarrera.setVisibility(View.INVISIBLE);
        }
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setOnListenerSlidingAction(OnCollapsedOrExpanded listener){
        this.mlistenerCollapsedAction = listener;
    }

    /**
     * Safe to call before the view exists or with no cost, in which case it does nothing. A
     * positive meter value wins over the estimate, and both are cents turned into a two-decimal
     * amount.
     */
    public void setCost(ServiceConnection.StructurCost cost){
        if(txtCost==null || txtCost2==null || cost==null){
            return;
        }

        if(cost.getMeter()>0){
            mcosto=cost.getMeter();
            // A meter of 1250 becomes 12.5f, and "%1$.2f" gives "12.50" (with the default locale's
            // decimal separator), so the label shows "$ 12.50".
            float costeF=((float)cost.getMeter())/100;
            String finalCost = String.format(Locale.getDefault(), "%1$.2f", costeF);

            txtCost.setText("$ "+finalCost);
            txtCost2.setText("$ "+finalCost);

            // mcosto is positive in this branch, so only the shared flag decides; for a shared
            // ride the text is updated but the labels' visibility is left unchanged.
            if((!mCompartida && mcosto>0)){
                // The cancel buttons are hidden only when both are visible, so an INVISIBLE pair
                // from a shared ride stays INVISIBLE.
                if(btncancelar.getVisibility()==View.VISIBLE && btncancelarcarrera.getVisibility() == View.VISIBLE){
                    btncancelar.setVisibility(View.GONE);
                    btncancelarcarrera.setVisibility(View.GONE);
                }

                txtCost.setVisibility(View.VISIBLE);
                txtCost2.setVisibility(View.VISIBLE);
            }
        } else if(cost.getEstcost()>0){
            String finalCost;
            if(cost.getMeter()>0){
                float costeF=((float)cost.getMeter())/100;
                finalCost = String.format(Locale.getDefault(), "%1$.2f", costeF);
            } else {
                float costeF=((float)cost.getEstcost())/100;
                finalCost = String.format(Locale.getDefault(), "%1$.2f", costeF);
            }
            // Unlike the meter branch, the estimate is made visible for shared rides too.
            if(btncancelar.getVisibility() == View.VISIBLE && btncancelarcarrera.getVisibility() == View.VISIBLE){
                btncancelar.setVisibility(View.GONE);
                btncancelarcarrera.setVisibility(View.GONE);
            }
            txtCost.setVisibility(View.VISIBLE);
            txtCost2.setVisibility(View.VISIBLE);
            txtCost.setText("$ "+finalCost);
            txtCost2.setText("$ "+finalCost);
        }
    }

    /**
     * Needs the view to exist, since the driver label is set without a check. A null photo keeps
     * the current image; otherwise the new URL is stored in the taxi and the field and is loaded
     * like the one in onCreateView.
     */
    public void setConductor( String name ,String photoconductor ){
        if(mCUrrentTaxi!=null) mCUrrentTaxi.setDriver(name);
        conductortxt.setText(name);
        if(photoconductor==null) return;
        if(mCUrrentTaxi!=null) mCUrrentTaxi.setPiquera(photoconductor);
        mfotoconductor=photoconductor;
        Picasso.with(getActivity()).load(mfotoconductor + "=s80-c")
                .error(getResources().getDrawable(R.drawable.ic_person_black_24dp))
                .fit().placeholder(getResources().getDrawable(R.drawable.ic_person_black_24dp))
                .into(mFotoConductor);
    }

    /**
     * Does nothing before onCreateView has bound the buttons.
     */
    public void setEnableCancel(boolean enabled){
        if(btncancelarcarrera==null || btncancelar==null){
            return;
        }
        btncancelar.setEnabled(enabled);
        btncancelarcarrera.setEnabled(enabled);
    }

    /**
     * Skipped entirely while the fragment is detached. The confirmed text in the id is replaced by
     * carreraActiva; then a last cost saved in preferences, when present with a non-zero estimate,
     * overrides the costo passed in. For example, costo 800 with a stored estimate of 950 shows "$
     * 9.50".
     */
    public void setTextoCarreraIniciada(String carreraActiva,int costo){
        if (getActivity() != null) {
            if(mraid.contains(getResources().getString(R.string.confirmada))){
                mraid=mraid.replace(getResources().getString(R.string.confirmada),carreraActiva+"");
                miniciada=true;
            }


            String lastcostjs=new PreferensActivity().getLastCost(getActivity());
            // An empty string from getLastCost means nothing is stored, and the current
            // mstructuraCost is kept.
            if(!lastcostjs.equals("")){
                this.mstructuraCost=new Gson().fromJson(lastcostjs, ServiceConnection.StructurCost.class);
            }
            if(mstructuraCost!=null && mstructuraCost.getEstcost()!=0){
                costo=mstructuraCost.getEstcost();
            }

            // An empty id returns before the labels, buttons and cost change.
            if(mraid.equals("")){
                return;
            }
            String partesRaid[]=mraid.split("-");
            raidtxt.setText(partesRaid[1]);
            raidtxt2.setText(partesRaid[1]);
            // Both buttons take the new state text in upper case, but both are hidden (GONE) by
            // the end of this method whatever the cost is.
            btncancelar.setText(carreraActiva.toUpperCase(Locale.getDefault()));
            btncancelarcarrera.setText(carreraActiva.toUpperCase(Locale.getDefault()));
            btncancelar.setVisibility(View.GONE);
            // The cost appears only when it is positive and the ride is not shared; DecimalFormat
            // "#0.00" turns 950 cents into "9.50".
            if(costo>0 && !mCompartida) {
                DecimalFormat df = new DecimalFormat("#0.00");
                String formate = df.format((double) costo / 100);
                txtCost.setText("$ " + formate);
                txtCost2.setText("$ " + formate);
                txtCost.setVisibility(View.VISIBLE);
                txtCost2.setVisibility(View.VISIBLE);
                btncancelarcarrera.setVisibility(View.GONE);
                btncancelar.setVisibility(View.GONE);
            }
            btncancelarcarrera.setVisibility(View.GONE);
        }
    }

    public void setOnChangelistener(OnChangeDataAutoComplete listener){
        this.listenerChangeData=listener;
    }

    /**
     * Shows the full detail block, hides the summary and sets the up arrow; it does nothing while
     * detached.
     */
    public void hideCollapseExpanded() {
        if (getActivity() != null) {
            linearresumdetail.setVisibility(View.GONE);
            relativedetalle.setVisibility(View.VISIBLE);
            Drawable dr = getResources().getDrawable(R.drawable.ic_arrow_drop_up_black_24dp);
            btn_collapsed.setImageDrawable(dr);
        }
    }

    /**
     * The reverse of hideCollapseExpanded: shows the summary, hides the full detail and sets the
     * down arrow.
     */
    public void hideCollapseViewCollapsed() {
        if (getActivity() != null) {
            relativedetalle.setVisibility(View.GONE);
            linearresumdetail.setVisibility(View.VISIBLE);
            Drawable dr = getResources().getDrawable(R.drawable.ic_arrow_drop_down_black_24dp);
            btn_collapsed.setImageDrawable(dr);
        }
    }

    /**
     * Has no null check, so it must be called only after onCreateView.
     */
    public void hideButtonCancelar() {
        btncancelar.setVisibility(View.GONE);
    }

    public void setListenerSelectTaxi( OnSelcetedData mlistenerSelectDataTaxi) {
        this.mlistenerSelectDataTaxi = mlistenerSelectDataTaxi;
    }

    /**
     * Receives the value sent by the collapse button, which in the code above is always 0.
     */
    public interface OnCollapsedOrExpanded {
        void OnActionCollapsedExpanded(int actionOpenOrCollapsed);
    }
}
