/*
 * Gson-mapped category holding an id, a display name, created and modified strings, and a list of
 * options. Fields match JSON keys by their own names, except lisOptions, which reads the "options"
 * key.
 */
package com.zalneren.passengerapp.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Category {

    String displayName;
    String id;
    /**
     * The capitalised field name means the JSON key must also be "Created".
     */
    String Created;
    String modified;
    @SerializedName("options")
    ArrayList<Options> lisOptions;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreated() {
        return Created;
    }

    public void setCreated(String created) {
        Created = created;
    }

    public String getmodified() {
        return modified;
    }

    public void setmodified(String modified) {
        this.modified = modified;
    }

    public ArrayList<Options> getLisOptions() {
        return lisOptions;
    }

    public void setLisOptions(ArrayList<Options> lisOptions) {
        this.lisOptions = lisOptions;
    }

    /**
     * Each option pairs a display name with an integer value.
     */
    public class Options{
        public String displayName;
        public int value;
    }
}
