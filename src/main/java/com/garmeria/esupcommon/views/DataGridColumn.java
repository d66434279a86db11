package com.garmeria.esupcommon.views;

/**
 * A grid column: name is the item's getter suffix, JSON key and cell tag; header is the title;
 * width is in dp, -1 for the default 100dp.
 */
public class DataGridColumn {
    private String name;
    private String header;
    private int width;

    public DataGridColumn(String name, String header, int width) {
        this.name = name;
        this.header = header;
        this.width = width;
    }

    public String getName() {
        return name;
    }

    public String getHeader() {
        return header;
    }

    public int getWidth() {
        return width;
    }
}
