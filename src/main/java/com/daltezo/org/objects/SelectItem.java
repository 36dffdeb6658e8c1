/*
 * Holds a numeric id and a display name; toString returns the name, so a plain ArrayAdapter shows
 * it in a spinner.
 */
package com.daltezo.org.objects;

import java.io.Serializable;

/**
 * An entry of a server list shown in a spinner: a numeric id and the text shown.
 */
public class SelectItem implements Serializable {

    /**
     * Boxed, so it is null until setObjectID runs, and unboxing an unset id throws
     * NullPointerException.
     */
    private Integer objectID;
    private String name;

    public Integer getObjectID() {
        return objectID;
    }

    public void setObjectID(int objectID) {
        this.objectID = objectID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
