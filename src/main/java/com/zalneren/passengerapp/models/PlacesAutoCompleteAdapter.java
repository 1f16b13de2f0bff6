/*
 * Supplies place suggestions to an autocomplete text field. The filter reads a saved "lat,lng"
 * location and calls mMapsInfo.autocomplete once the typed text has enough non-space characters,
 * then publishes the returned list into MyresultList. getCount, getItem and getView read
 * MyresultList rather than the ArrayAdapter's own storage, so the rows shown are the last
 * published result. Two flags set from outside change when a query runs: search lets three
 * characters suffice, and notSearch blocks queries. Non-empty results go to the listener instead
 * of triggering a redraw here.
 */
package com.zalneren.passengerapp.models;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zalneren.passengerapp.MyPlaces;
import com.zalneren.passengerapp.PreferensActivity;
import com.zalneren.passengerapp.R;
import com.zalneren.passengerapp.SectionSearch;

import java.util.ArrayList;

public class PlacesAutoCompleteAdapter
        extends ArrayAdapter<MyPlaces> implements Filterable {
    public static final String TAG = PlacesAutoCompleteAdapter.class.getSimpleName();
    private ArrayList<MyPlaces> resultList;
    /**
     * Last list published by the filter; it stays null until the first filtering finishes, and
     * getCount reports zero rows until then.
     */
    private ArrayList<MyPlaces> MyresultList;



    private String location;
    /**
     * Parsed from the saved location in performFiltering. An empty saved location leaves the
     * previous value in place, and while this is null no query is sent.
     */
    LatLng latlngposition;

    /**
     * When true, a constraint with exactly three non-space characters also triggers a query.
     */
    private boolean search = false;
    /**
     * When true, no query is made, whatever the length of the constraint.
     */
    private boolean notSearch = false;

    Activity mContext;

    public MapInfo mMapsInfo;

    SectionSearch.OnNotifyList mlistenerNotify;
    private TextView tv_description;

    /**
     * The resource id goes to ArrayAdapter, but getView inflates its own layout instead.
     */
    public PlacesAutoCompleteAdapter(Activity context, int textViewResourceId, SectionSearch.OnNotifyList listenerNotify) {
        super(context, textViewResourceId);
        mContext = context;
        mMapsInfo = new MapInfo(mContext);
        mlistenerNotify =  listenerNotify;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.custom_view_search, null);
        }
        tv_description =(TextView) v.findViewById(R.id.tv_description);
        String strDescription = "";
        // Before any filter result has been published, rows get an empty description.
        if(MyresultList != null) {
            strDescription = (MyresultList.get(position).desc);
        }
        tv_description.setText(strDescription);
        return v;
    }

    @Override
    public int getCount() {
        if(MyresultList != null) {
            return MyresultList.size();
        } else {
            return 0;
        }
    }

    @Override
    public MyPlaces getItem(int position) {
        // A position past the end returns null instead of throwing.
        if(position < MyresultList.size()) {
            return MyresultList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                PreferensActivity prefe = new PreferensActivity();
                // The saved value is expected as "lat,lng", for example "1.5,2.5", which gives
                // parts[0] = "1.5" and parts[1] = "2.5".
                location = prefe.getLocation(mContext);
                if (!location.isEmpty()) {
                    String[] parts = location.split(",");
                    String lat = parts[0];
                    String lng = parts[1];
                    latlngposition = new LatLng(Double.parseDouble(lat),Double.parseDouble(lng));
                }
                ArrayList<MyPlaces> placesList;
                if (constraint != null) {
                    // Count the non-space characters typed so far
                    int j = 0;
                    for (int i = 0; i < constraint.length(); i++) {
                        if (constraint.charAt(i) != ' ')
                            j++;
                    }
                    // Retrieve the autocomplete results.
                    if(j>=4){
                        if(latlngposition != null && !notSearch)
                            placesList = mMapsInfo.autocomplete(constraint.toString(),latlngposition);
                        else placesList =  new ArrayList<>();
                    }else{
                        if(search && j==3){
                            Log.d(TAG,"Fue a buscar con 3");
                            if(latlngposition != null && !notSearch)
                                placesList = mMapsInfo.autocomplete(constraint.toString(),latlngposition);
                            else placesList =  new ArrayList<>();
                        }else
                            placesList =  new ArrayList<>();
                    }
                }else placesList =  new ArrayList<>();


                // Assign the data to the FilterResults
                filterResults.values = placesList;
                filterResults.count = placesList.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter calls publishResults on the UI thread, so MyresultList is only replaced
                // there.
                MyresultList = (ArrayList<MyPlaces>)results.values;
                if (MyresultList != null && MyresultList.size() > 0) {
                    // With results and a listener, the listener is responsible for the refresh.
                    // notifyDataSetInvalidated runs only when there is no listener or the list is
                    // empty.
                    if(mlistenerNotify != null){
                        mlistenerNotify.onNotifyPlaceList();
                    }else notifyDataSetInvalidated();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    public void setSearch(boolean set){
        search = set;
    }

    public boolean isSearch(){
        return search;
    }

    public void setNotSearch(boolean not){
        notSearch = not;

    }
}
