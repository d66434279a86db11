package com.garmeria.esupcommon.contracts;

/**
 * One archive file: its id and the title of the group it is filed under.
 */
public class Imagedetail {
    private int NidFile;
    private String Title;

    public int getNidFile() {
        return NidFile;
    }

    public String getTitle() {
        return Title;
    }
}
