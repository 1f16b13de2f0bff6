/*
 * Top-level screen states with two events: conectado reacts to a connection change by showing
 * fragments, and inicial gives the state to begin from. Only INICIO and WAITING handle them.
 * FINAL, RIDESHARE, RIDEBARCODE and BANNED return null from both, so a caller must check a result
 * before replacing the current state.
 */
package com.zalneren.passengerapp.models;

import android.app.Fragment;
import android.app.FragmentManager;

public enum StatePrincipal {
    INICIO{
        @Override
        public StatePrincipal conectado(FragmentManager fragmentManager, Fragment fragment_error, Fragment connect, String mError) {
            // INICIO shows only fragment_error and stays in INICIO, while WAITING shows both
            // fragments and moves to FINAL.
            new ActionApp().ShowDesconectado(fragmentManager, fragment_error);
            return INICIO;
        }

        // INICIO and WAITING both lead to WAITING.
        public StatePrincipal inicial(){
            return WAITING;
        }

    },
    WAITING{
        @Override
        public StatePrincipal conectado(FragmentManager fragmentManager, Fragment fragment_error, Fragment connect, String mError) {
            ActionApp appAction = new ActionApp();
            appAction.ShowDesconectado( fragmentManager, connect);
            appAction.ShowReintentar( fragmentManager, fragment_error);

            return FINAL;
        }
        public StatePrincipal inicial(){
            return WAITING;
        }

    },FINAL{
        public StatePrincipal conectado(FragmentManager fragmentManager,Fragment connect,Fragment fragment_error, String mError){
            return null;
        }
        public StatePrincipal inicial(){
            return null;
        }

    },RIDESHARE{
        public StatePrincipal conectado(FragmentManager fragmentManager,Fragment connect,Fragment fragment_error, String mError){
            return null;
        }
        public StatePrincipal inicial(){
            return null;
        }

    },RIDEBARCODE{
        public StatePrincipal conectado(FragmentManager fragmentManager,Fragment connect,Fragment fragment_error, String mError){
            return null;
        }
        public StatePrincipal inicial(){
            return null;
        }

    },BANNED{
        public StatePrincipal conectado(FragmentManager fragmentManager,Fragment connect,Fragment fragment_error, String mError){
            return null;
        }
        public StatePrincipal inicial(){
            return null;
        }

    };

    public abstract StatePrincipal conectado(FragmentManager fragmentManager, Fragment fragment_error, Fragment connect, String mError);
    public abstract StatePrincipal inicial();

}
