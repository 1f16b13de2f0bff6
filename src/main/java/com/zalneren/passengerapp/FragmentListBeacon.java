/*
 * Scans for Bluetooth LE advertisements only while its view exists, starting in onCreateView and
 * stopping in onDestroyView. Each advertised device name goes out once to the beacon listener. The
 * Taxi the host returns through setNewTaxiRecive is appended to the list the adapter shares, and
 * the adapter is refreshed. Row taps go through mlistenerSelect to the ride listener, either as
 * the chosen taxi or as a photo preview. Any of the three listeners may be unset, and every call
 * into them checks for null first.
 */
package com.zalneren.passengerapp;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.passengerapp.models.ActionApp;
import com.zalneren.passengerapp.models.BeaconArrayAdapter;
import com.zalneren.passengerapp.models.OnChangeData;
import com.zalneren.passengerapp.models.OnChangeDataAutoComplete;
import com.zalneren.passengerapp.models.OnSelcetedData;
import com.zalneren.passengerapp.models.Taxi;

import java.util.ArrayList;

/**
 * Lista de los taxis cercanos encontrados por su beacon Bluetooth. El nombre que anuncia cada
 * beacon es el codigo de la unidad: se entrega una vez a onGetDataFromBeacon, la actividad busca
 * el taxi y lo devuelve con setNewTaxiRecive. El taxi elegido sigue como una carrera de codigo
 * por onGetTaxiForBarcode.
 */
public class FragmentListBeacon extends Fragment {
    private ActionApp.onScannBeacon mlistenerBeacon;
    private OnChangeDataAutoComplete mlistenerChangeData;
    private OnChangeData mlistenerRide;
    /**
     * The adapter gets this same list, so appending here and calling notifyDataSetChanged is
     * enough to show a row. The list outlives the view, so a rebuilt view shows the taxis found
     * before.
     */
    private ArrayList<Taxi> mListaTaxis = new ArrayList<>();
    /**
     * Names already passed on. This class never clears it, so a code is reported at most once in
     * the fragment's life, even across view rebuilds and repeated advertisements.
     */
    private ArrayList<String> mCodigosLeidos = new ArrayList<>();
    private BeaconArrayAdapter mAdapterBeacon;
    private TextView mtxtEstado;
    private BluetoothLeScanner mScanner;

    public FragmentListBeacon() {
        // Required empty public constructor
    }

    /**
     * The chosen taxi goes on with null as its second argument. In the preview path requestCode is
     * not used.
     */
    final OnSelcetedData mlistenerSelect = new OnSelcetedData() {
        @Override
        public void onSelectedDataForUser(Taxi newTaxi) {
            if (mlistenerRide != null)
                mlistenerRide.onGetTaxiForBarcode(newTaxi, null);
        }

        @Override
        public void onPreviewDataSelected(Taxi mTaxiSelected, int requestCode) {
            if (mlistenerRide != null)
                mlistenerRide.onPreViewFoto(mTaxiSelected);
        }
    };

    final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Both the scan record and the advertised name can be null; a packet without a name is
            // dropped.
            String codigo = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            // One beacon advertises again and again. Checking and recording the name together
            // means only its first packet reaches the listener, and packets that come while no
            // beacon listener is set are not recorded, so they can still be reported later.
            if (codigo != null && !mCodigosLeidos.contains(codigo) && mlistenerBeacon != null) {
                mCodigosLeidos.add(codigo);
                mlistenerBeacon.onGetDataFromBeacon(codigo);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_beacon, container, false);
        mtxtEstado = (TextView) view.findViewById(R.id.txt_estado_beacon);
        mAdapterBeacon = new BeaconArrayAdapter(getActivity(), R.layout.beacon_list_item, mListaTaxis, mlistenerSelect);
        ((ListView) view.findViewById(R.id.lista_beacon)).setAdapter(mAdapterBeacon);
        // On a rebuilt view the list may already hold taxis, so the waiting text is hidden at once
        // instead of at the next arrival.
        if (!mListaTaxis.isEmpty())
            mtxtEstado.setVisibility(View.GONE);

        // Scanning needs an adapter that exists and is switched on. Otherwise mScanner stays null,
        // because onDestroyView cleared it, and the status text explains instead.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
            mScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (mScanner != null) {
            mScanner.startScan(mScanCallback);
        } else {
            mtxtEstado.setText(R.string.beacon_sin_bluetooth);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops with the same callback object that started the scan, and clears mScanner so the
        // next onCreateView checks Bluetooth again.
        if (mScanner != null)
            mScanner.stopScan(mScanCallback);
        mScanner = null;
        super.onDestroyView();
    }

    public void setonDataFromBeacon(ActionApp.onScannBeacon listener) {
        mlistenerBeacon = listener;
    }

    public void setOnChangeData(OnChangeDataAutoComplete listener) {
        mlistenerChangeData = listener;
    }

    public void setOnChangeDataRide(OnChangeData listener) {
        mlistenerRide = listener;
    }

    /**
     * Before onCreateView the adapter is null: the taxi is only stored, and it shows when the view
     * is built, where the status text is hidden because the list is not empty.
     */
    public void setNewTaxiRecive(Taxi taxi) {
        mListaTaxis.add(taxi);
        if (mAdapterBeacon != null) {
            mtxtEstado.setVisibility(View.GONE);
            mAdapterBeacon.notifyDataSetChanged();
        }
    }

    /**
     * The argument is ignored, as in BlackListFragment.
     */
    public void keyBack(int keyCode) {
        // Only the going back is passed on; with no listener set nothing happens.
        if (mlistenerChangeData != null)
            mlistenerChangeData.onGoBack();
    }
}
