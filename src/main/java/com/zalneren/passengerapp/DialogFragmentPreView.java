/*
 * Shows a driver or taxi photo in a dialog without a title bar. newInstance stores the photo URL,
 * a driver name and an integer URL type in the arguments, and onCreate reads them back.
 * onCreateView inflates the layout and picks a placeholder icon from the type. It then passes the
 * URL to getImageBitmapIon, which asks Picasso to load the image into the preview view in the
 * background. The placeholder stays visible until that load finishes.
 */
package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DialogFragmentPreView#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DialogFragmentPreView extends DialogFragment {

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static final String ARG_URL_FOTO="urlfoto" ;
    private static final String ARG_NOMBRECONDUCTOR = "nombreconductor";
    private static final String ARG_TYPE_URL = "typeurl";

    ImageView mphotoImageView_preview;

    ProgressBar mprogress;
    private String mParamUrlFoto;
    private String mParamConductor;
    private int mTypeUrl;
    /**
     * Holds the application context instead of the activity. getImageBitmapIon uses it to build
     * the Picasso request.
     */
    private Context mcontext;

    public static final String TAG = DialogFragmentPreView.class.getSimpleName();

    public DialogFragmentPreView() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param paramUrlFoto Parameter 1.
     * @param paramConductor Parameter 2.
     * @return A new instance of fragment DialogFragmentPreView.
     */
    public static DialogFragmentPreView newInstance(String paramUrlFoto, String paramConductor, int typeurl) {
        DialogFragmentPreView fragment = new DialogFragmentPreView();
        Bundle args = new Bundle();
        args.putString(ARG_URL_FOTO, paramUrlFoto);
        args.putString(ARG_NOMBRECONDUCTOR, paramConductor);
        args.putInt(ARG_TYPE_URL,typeurl);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParamUrlFoto = getArguments().getString(ARG_URL_FOTO);
            mParamConductor = getArguments().getString(ARG_NOMBRECONDUCTOR);
            mTypeUrl = getArguments().getInt(ARG_TYPE_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title bar is removed before inflation, because requestFeature only works before the
        // dialog window has its content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dialog_pre_view, container, false);
        mphotoImageView_preview = (ImageView)view.findViewById(R.id.photo_preview_driver);
        // onCreateView runs while the fragment is attached, so getActivity() is available here.
        mcontext=getActivity().getApplicationContext();
        mprogress = (ProgressBar) view.findViewById(R.id.progress);
        Drawable placeholder;
        Log.d(TAG,"Esta es mi url type"+mTypeUrl);
        // Type 1 selects the person icon. Any other value selects the taxi icon, including 0,
        // which getInt returns when no type argument was stored.
        if(mTypeUrl==1)
        {
            placeholder = getResources().getDrawable(R.drawable.ic_person_black_24dp);
        }else{

            placeholder = getResources().getDrawable(R.drawable.ic_local_taxi_black_24dp);
        }
        getImageBitmapIon(mParamUrlFoto, mcontext,mphotoImageView_preview,placeholder);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Appends the fixed suffix "=s180-c" to the URL before loading, so the caller must pass a URL
     * that accepts that ending. fit() scales the image to the ImageView's measured size. A null
     * context skips the load entirely, and the view keeps its inflated image.
     */
    public void getImageBitmapIon(String url, Context context,ImageView imageView, Drawable placeImg) {
        if(context!=null){
                Picasso.with(context).load(url+"=s180-c").fit().placeholder(placeImg).into(imageView);
            }
        }

    public void onButtonPressed(Uri uri) {
    }
}
