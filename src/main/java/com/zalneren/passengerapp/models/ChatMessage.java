/*
 * Apart from the sent flag, nothing changes after construction. message, nameuserchat and chatId
 * are public and can also be read directly. Gson writes and reads private fields as well, so every
 * field, enviado included, goes into the saved history.
 */
package com.zalneren.passengerapp.models;

/**
 * Un mensaje del chat de la carrera. sender es 1 para los del pasajero y 0 para los del taxista;
 * time en milisegundos. La lista se guarda en preferencias (CHATHISTORY) con Gson.
 */
public class ChatMessage {
    private int sender;
    public String message;
    private String rideId;
    private long time;
    public String nameuserchat;
    private boolean enviado;
    public int chatId;

    public ChatMessage(int sender, String message, String rideId, long time, String nameuserchat, boolean enviado, int chatId) {
        this.sender = sender;
        this.message = message;
        this.rideId = rideId;
        this.time = time;
        this.nameuserchat = nameuserchat;
        this.enviado = enviado;
        this.chatId = chatId;
    }

    public String getMessage() {
        return message;
    }

    public String getNameuserchat() {
        return nameuserchat;
    }

    public long getTime() {
        return time;
    }

    public String getRideId() {
        return rideId;
    }

    public int getSender() {
        return sender;
    }

    public void setEnviado(boolean enviado) {
        this.enviado = enviado;
    }
}
