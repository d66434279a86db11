package com.garmeria.map.contract;

/**
 * One shape of a change session, as WKT.
 */
public class ClsWKtItem {
    private String WKT;

    public String getWKT() {
        return WKT;
    }
}
