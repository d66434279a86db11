package com.garmeria.map.contract.tracking;

/**
 * One bar of the mileage chart: a user's distance in km (numeric text) and the user's domains
 * (comma-separated).
 */
public class UserInfoChart {
    private String Km;
    private String UserName;
    private String Domain;

    public String getKm() {
        return Km;
    }

    public void setKm(String km) {
        Km = km;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getDomain() {
        return Domain;
    }

    public void setDomain(String domain) {
        Domain = domain;
    }
}
