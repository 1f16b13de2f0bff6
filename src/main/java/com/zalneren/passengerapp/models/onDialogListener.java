/*
 * Declares two no-argument, void callbacks: one for checking connectivity settings, one for
 * dismissal.
 */
package com.zalneren.passengerapp.models;

public interface onDialogListener {
    void onCheckConnectivitySettings();

    void onDismiss();
}
