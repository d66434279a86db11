package com.garmeria.archive;

/**
 * One archive file of GetDataFileByBizCode: its file id and its group title.
 */
public class ImageDetails {
    private String NidFile;
    private String Title;

    public String getNidFile() {
        return NidFile;
    }

    public void setNidFile(String nidFile) {
        NidFile = nidFile;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }
}
