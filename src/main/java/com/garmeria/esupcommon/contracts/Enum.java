package com.garmeria.esupcommon.contracts;

/**
 * One value of a server enum (e.g. EumTaskStatus): its numeric id and title.
 */
public class Enum {
    private int Id;
    private String Title;

    public int getId() {
        return Id;
    }

    public String getTitle() {
        return Title;
    }

    @Override
    public String toString() {
        return getTitle();
    }
}
