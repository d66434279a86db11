package com.garmeria.map.contract.tracking;

/**
 * A domain shown as a check box in the mileage chart.
 */
public class ChartDomain {
    private String Domain;
    private boolean Selected;

    public ChartDomain(String domain, boolean selected) {
        Domain = domain;
        Selected = selected;
    }

    public String getDomain() {
        return Domain;
    }

    public boolean isSelected() {
        return Selected;
    }

    public void setSelected(boolean selected) {
        Selected = selected;
    }
}
