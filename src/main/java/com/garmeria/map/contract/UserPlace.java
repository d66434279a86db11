package com.garmeria.map.contract;

import java.util.UUID;

/**
 * A place a user saved on the map: its name and shape (WKT), owned by the account NidAccount.
 */
public class UserPlace {
    private UUID GUID;
    private String NidAccount;
    private String PlaceName;
    private String WKT;

    public UUID getGUID() {
        return GUID;
    }

    public void setNidAccount(String nidAccount) {
        NidAccount = nidAccount;
    }

    public String getPlaceName() {
        return PlaceName;
    }

    public void setPlaceName(String placeName) {
        PlaceName = placeName;
    }

    public String getWKT() {
        return WKT;
    }

    public void setWKT(String WKT) {
        this.WKT = WKT;
    }
}
