package com.zalneren.passengerapp.models;

public interface WebSoketCon {
    interface AsynWebSocketConnectionOb {

        void onOpen();


        void onClose();



        /**
         * Nested in the listener, so callers name it
         * WebSoketCon.AsynWebSocketConnectionOb.WebSocketNotification.
         */
        enum WebSocketNotification {
            CANNOT_CONNET, CANNOT_RECONNET, CONNECTION_LOST, RECONNECT
        }}

    void onConnError(String error, State state);
    /**
     * Marking mensaje final here binds no implementer; Java ignores it for overriding methods.
     */
    void onConnectServer(final String mensaje, State state);

    boolean isConnected();
    void disconnect();
    boolean isDisconnect();
    void onReturnConnecServer(State state);
}
