/*
 * Lists the taxis that answer a ride request while a 90-second wait counts down on the close
 * button. onCreateView builds a RecyclerView over an empty CardAdapter, starts the countdown and
 * shows a tooltip under the waiting label. The activity pushes drivers in through LoadTaxi and
 * takes them out through RemoveTaxista. Each taxi added with 45 seconds or less left extends the
 * wait by 30 seconds. At 00:00 the timer stops, the counter goes back to 90 and onWaitingTaxistEnd
 * receives the number of listed taxis; a tap on the close button sends cancel code 1 to the same
 * OnStateRide listener.
 */
package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.xizzhu.simpletooltip.ToolTip;
import com.github.xizzhu.simpletooltip.ToolTipView;
import com.zalneren.passengerapp.Config.Constants;
import com.zalneren.passengerapp.models.CardAdapter;
import com.zalneren.passengerapp.models.OnSelcetedData;
import com.zalneren.passengerapp.models.OnStateRide;
import com.zalneren.passengerapp.models.Taxi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

//SOLO MANDO DATOS A LA ACTIVITY POR EL LISTENER EN LA CLASE.
public class FragmentTaxistaList extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * When a taxi arrives with at most this many seconds left, revisarTiempo adds
     * TIEMPO_AGREGADO_ALA_ESPERA_TAXI: at 40 seconds the counter becomes 70, while at 46 it is
     * left alone.
     */
    private static final int TIEMPO_MINIMO_ANTES_AGREGAR = 45;
    private static final int TIEMPO_AGREGADO_ALA_ESPERA_TAXI = 30;

    private String mParam1;
    private String mParam2;

    public ArrayList<Taxi> listadeTaxistas = null;

    /**
     * The cast needs listTaxi to be a List that is also Serializable, such as ArrayList; any other
     * implementation throws ClassCastException here.
     */
    public static FragmentTaxistaList newInstance(String param1, String param2,List<Taxi> listTaxi) {
        FragmentTaxistaList fragment = new FragmentTaxistaList();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        args.putSerializable("taxis",(Serializable)listTaxi);
        fragment.setArguments(args);
        return fragment;
    }

    RecyclerView myrecycler;
    private RecyclerView.LayoutManager mLayoutManager;
    private CardAdapter mAdapter;
    private FragmentManager fragmentManager;
    /**
     * Seconds left in the wait; 90 is shown as 01:30. It is set back to 90 when it reaches zero
     * and on detach, and the tick and revisarTiempo change it only on the UI thread.
     */
    private int TimeCounter = 90;
    /**
     * A cancelled java.util.Timer cannot schedule again, which is why SetTimer builds a new one on
     * every call.
     */
    private Timer timer;
    TextView mlabelNumeroCarrera;
    Button btncerrar;
    /**
     * Prefix of the close button label; the tick appends the remaining time to it.
     */
    private String detalle_boton = "";
    public static final String TAG = FragmentTaxistaList.class.getSimpleName();
    private ToolTipView toolTipView;
    LinearLayout progreslinear;
    OnStateRide stateridelistener;
    TextView mtxtEsperandoTaxi;

    public FragmentTaxistaList() {
        // Required empty public constructor
    }
    /**
     * Passed to CardAdapter in onCreateView, so setDataListener must be called before the view is
     * created for selections to reach the listener.
     */
    OnSelcetedData ListenerselecData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            Log.d("Miparametro",mParam1);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The driver-list item must be present in the host's menu; otherwise findItem returns
        // null.
        menu.findItem(R.id.ic_menuListDriver).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_fragment_listtaxista, container, false);
        myrecycler = (RecyclerView) v.findViewById(R.id.recyclerid);
        myrecycler.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        myrecycler.setLayoutManager(mLayoutManager);
        detalle_boton = getResources().getString(R.string.cancelar_pedido);
        // The adapter starts empty and is filled only through LoadTaxi.
        mAdapter = new CardAdapter(new ArrayList<Taxi>(),ListenerselecData,getActivity().getApplicationContext());
        myrecycler.setAdapter(mAdapter);
        btncerrar = (Button) v.findViewById(R.id.btncerrar);
        progreslinear = (LinearLayout) v.findViewById(R.id.empty_view);
        mtxtEsperandoTaxi = (TextView) v.findViewById(R.id.esperandotaxi);
        mlabelNumeroCarrera = (TextView) v.findViewById(R.id.labelnumerodecarrera);

        timer = new Timer();


        // The countdown starts as soon as the view exists, before any taxi has arrived.
        SetTimer();
        //SETEO Y CREO EL TOOLTIP//
        //CALCULO EL PADDING SEGUN LOS DISPOSITIVOS//
        int padding = (int) getResources().getDimension(R.dimen.shape_padding);
        ToolTip toolTip = new ToolTip.Builder()
                .withText(getResources().getString(R.string.recordar_seleccion_taxi))
                .withTextSize(getResources().getDimension(R.dimen.shape_tooltip))
                .withPadding(padding,padding,padding,padding)
                .withBackgroundColor(getResources().getColor(R.color.celesteyvoy))
                .withTextGravity(Gravity.CENTER)
                .withCornerRadius(5)
                .build();

        toolTipView  = new ToolTipView.Builder(getActivity())
                .withAnchor(mtxtEsperandoTaxi)
                .withToolTip(toolTip)
                .withGravity(80)
                .build();

        // The tooltip stays until the first call to LoadTaxi removes it.
        toolTipView.showDelayed(10);


        //BOTON DE CERRAR

        btncerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no null check on this handler, so SetOnListenerStateRaid has to be
                // called before the button can be tapped.
                stateridelistener.onCancelRide(1);
            }
        });

                return v;

    }

    //CREA EL TIMER Y CUENTA REGRESIVA CADA SEGUNDO HASTA 00:00
    public void SetTimer()
    {
        timer = new Timer();
        // Delay 0 and period 1000 ms make the first tick run at once, so the label first reads
        // 01:29.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The timer thread keeps firing after the fragment is detached, and getActivity is
                // null then.
                if(getActivity() == null)
                    return;
                // The counter and the views are touched only on the UI thread, which keeps them in
                // step with LoadTaxi.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TimeCounter--;
                        // For example, 75 seconds splits into minutes 1 and seconds 15, shown as
                        // 01:15.
                        int segundos = TimeCounter % 60;
                        int minutos = TimeCounter / 60;
                        String MinutoyTiempo = String.format("%02d:%02d", minutos, segundos);

                        int TamanoRecyclerView = 0;

                        // Counted before any reset, so the listener gets the size of the list at
                        // the moment time ran out.
                        if (myrecycler.getAdapter() != null) {
                            TamanoRecyclerView = myrecycler.getAdapter().getItemCount();
                        }
                        //CAMBIO EL TEXTO DE ESTA FRAGMENT SEGUN EL ESTADO
                        btncerrar.setText(detalle_boton + ": " + MinutoyTiempo);

                        // The label reaches 00:00 when TimeCounter is 0.
                        if (MinutoyTiempo.equals("00:00")) {
                            // Reset first so a later RestartTimer gives a full 90-second wait.
                            TimeCounter = 90;
                            timer.cancel();
                            if (stateridelistener != null)
                                stateridelistener.onWaitingTaxistEnd(TamanoRecyclerView);


                        }
                    }
                });
            }
        },0, 1000);
    }

    /**
     * Leaves TimeCounter unchanged, so RestartTimer carries on from the seconds that were left.
     */
    public void StopTimer()
    {
        if(timer != null)
            timer.cancel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The timer created in onCreateView is cancelled so its ticks stop once the fragment is
        // detached.
        timer.cancel();
        TimeCounter = 90;
    }

    public void setDataListener(OnSelcetedData listener)
    {
        ListenerselecData = listener;
    }

    public  void SetOnListenerStateRaid(OnStateRide listener)
    {
        stateridelistener = listener;
    }

    /**
     * Hides the empty-list progress view; setShowProgress brings it back only while the list is
     * empty.
     */
    public void setVisibilityProgres()
    {
        if(getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progreslinear.setVisibility(View.GONE);
            }
        });

    }
    //Mostrar el progreso
    public void setShowProgress()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(myrecycler.getAdapter().getItemCount() == 0)
                    progreslinear.setVisibility(View.VISIBLE);
            }
        });
    }

    public void RestartTimer() {
        SetTimer();
    }

    public void LoadTaxi(final Taxi taxi)
    {
        // Used only as a helper to save the ride number to preferences.
        final PreferensActivity preferensActivity = new PreferensActivity();
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {


                // The reminder tooltip is no longer needed once a taxi has answered.
                if(toolTipView != null)
                    toolTipView.remove();
                //COLOCO EL NÚMERO DE CARRERA //
                if (mAdapter.getItemCount() == 0 && (mlabelNumeroCarrera.getVisibility() == View.GONE)) {
                    if(taxi != null && taxi.getRideid() != null)
                    {
                        mlabelNumeroCarrera.setText(getResources().getString(R.string.carrera_numero) + " " + taxi.getRideid());
                        mlabelNumeroCarrera.setVisibility(View.VISIBLE);
                        preferensActivity.setNumeroDeCarrera(Constants.NUMERO_CARRERA, taxi.getRideid(), getActivity());
                    }
                }
                if(taxi != null) {
                    // Runs before Add, so a taxi that arrives with 45 seconds or less left pushes
                    // the deadline back 30 seconds.
                    revisarTiempo();
                    mAdapter.Add(taxi);
                }
            }
        });
    }

    /**
     * Returns 0 before the view and the adapter have been created.
     */
    public int getCountList()
    {
        if(mAdapter != null)
            return mAdapter.getItemCount();
        return 0;
    }
    private void revisarTiempo()
    {
        if(TimeCounter <= TIEMPO_MINIMO_ANTES_AGREGAR){
            TimeCounter = TimeCounter+TIEMPO_AGREGADO_ALA_ESPERA_TAXI;
        }
    }
    public void RemoveTaxista(final String driverid)
    {
        Log.d(TAG, "Se cambio por que es null");
        if(getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null id is ignored, and the adapter is asked to remove an item only when its
                // list is not empty.
                if(driverid == null)
                    return;
                if(mAdapter != null)
                {
                    if(mAdapter.getItemCount() > 0)
                    {
                        mAdapter.Remove(driverid);
                    }
                }
            }
        });
    }
}
