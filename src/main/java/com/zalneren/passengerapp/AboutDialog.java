/*
 * Shows a modal about box with localized labels, fixed version numbers and a contact address,
 * closed from its own button.
 */
package com.zalneren.passengerapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutDialog extends DialogFragment {

    public static final String TAG = AboutDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Carga los argumentos enviados como params
        getArguments();

        //Texto informativo
        String txtVersionCode = getResources().getString(R.string.version);
        String txtVersionName = getResources().getString(R.string.versionname);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_about_dialog, null);

        TextView tvVerCode = (TextView) view.findViewById(R.id.tv_about_ver_code);
        // The resource supplies only the label text; the number shown is the literal appended
        // here.
        tvVerCode.setText(txtVersionCode+"102");

        TextView tvVerName = (TextView) view.findViewById(R.id.tv_about_ver_name);
        tvVerName.setText(txtVersionName+"0.102");

        TextView tvEmail = (TextView) view.findViewById(R.id.tv_about_owner_email);
        tvEmail.setText("info@company.example");

        Button btnAccept = (Button) view.findViewById(R.id.btn_dismiss_about);
        // The custom layout has no builder buttons, so this click handler is what closes the
        // dialog from inside its content.
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() removes the fragment together with the AlertDialog returned below.
                dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The inflated layout becomes the whole dialog body, with no title or positive and
        // negative buttons added by the builder.
        builder.setView(view);

        AlertDialog dialog = builder.create();
        return dialog;
    }

}
