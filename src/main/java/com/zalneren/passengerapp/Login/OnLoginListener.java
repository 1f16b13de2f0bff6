package com.zalneren.passengerapp.Login;

import com.google.gson.JsonArray;

/**
 * Indica los eventos que pueden ocurrir durante el login
 */
public interface OnLoginListener {
    /**
     * Receives the response data array and the user that logged in.
     */
    void OnLoginWithSucces(JsonArray info, String user);
    void OnBadLogin();
    void OnError(String msg);
    void OnAuthorizationError();
    void OnSigin();
    void OnLogOut();

}
