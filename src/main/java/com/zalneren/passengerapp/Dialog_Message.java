/*
 * Builds an alert dialog whose subject, text and button label depend on the integer "DialogType"
 * argument. The dialog reports back to the host activity through onDialogListener: onAttach casts
 * the activity to it, and onDetach clears it. onCreateDialog inflates the custom body and fills it
 * with configDialog. Releasing the button on a no-connection dialog calls
 * onCheckConnectivitySettings, and cancelling the dialog calls onDismiss.
 */
package com.zalneren.passengerapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalneren.passengerapp.models.onDialogListener;

public class Dialog_Message extends DialogFragment {

	private View bodyView;
	private TextView txtsubject;
	private TextView txtdescription;
	private Button btnErrorAccion;
	onDialogListener mdialogListener;
    /**
     * Type values that configDialog and the touch listener compare against the "DialogType"
     * argument.
     */
    public static final int DIALOG_TYPE_NO_CONNECTION = 0;
	public static final int DIALOG_TYPE_CANCELAR_CARRERA = 1;

	private int tipodialog;




	
	@Override
	public void onAttach(Activity activity) {
	  super.onAttach(activity);
	  try {
		  // An activity that doesn't implement onDialogListener fails here with a
		  // ClassCastException that names the activity.
		  mdialogListener = (onDialogListener) activity;
	    } catch (ClassCastException e) {
	      throw new ClassCastException(activity.toString() + " must implement OnDialogListener");
	    }
	}
	 
	@Override
	public void onDetach() {
	  super.onDetach();
	  mdialogListener = null;
	}


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());



        bodyView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_message, null);
        txtsubject = (TextView) bodyView.findViewById(R.id.tv_err_title_description);
        txtdescription=(TextView) bodyView.findViewById(R.id.tv_err_description);
        btnErrorAccion = (Button) bodyView.findViewById(R.id.btn_err_action);
        btnErrorAccion.setOnTouchListener(touchListener);
        // The fragment must have an arguments bundle, or getArguments() returns null and this call
        // throws. A missing key falls back to 0, the no-connection type.
        tipodialog = getArguments().getInt("DialogType",0);
        configDialog(tipodialog);
        // Set the custom layout
        builder.setView(bodyView);
        // Create the AlertDialog
        return builder.create();
    }

    final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            // Only ACTION_UP does anything, and only for the no-connection type. Returning false
            // leaves the button's normal touch and click handling in place.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

            } else{
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    switch (tipodialog){
                        case DIALOG_TYPE_NO_CONNECTION:
                           mdialogListener.onCheckConnectivitySettings();
                            break;
                    }

                }
            }

            return false;
        }
    };
	
	@Override
	public void onCancel(DialogInterface dialog) {
	    super.onCancel(dialog);
	    // Runs when the dialog is cancelled, for example with the back key. The listener is only
	    // set while the fragment is attached.
	    mdialogListener.onDismiss();
	}
	
	//Add description to the Dialog
	private void configDialog(int tipo){
		
		// The cancel-ride case leaves the subject as it is in the layout. Any unknown type leaves
		// all three views unchanged.
		switch (tipo) {
		
		case DIALOG_TYPE_NO_CONNECTION:

			txtsubject.setText(getResources().getString(R.string.err_conn_title));
			txtdescription.setText(getResources().getString(R.string.error_connection_msg));
			btnErrorAccion.setText(R.string.configuracion);
			
			break;
		case DIALOG_TYPE_CANCELAR_CARRERA:

			txtdescription.setText(getResources().getString(R.string.cancelar_carrera));
			btnErrorAccion.setText(getResources().getString(R.string.cancel));
			break;
		default:
			break;
		}
	}


}
