package com.garmeria.map.contract;

/**
 * Style settings of a layer key; ConfirmCount is the number of confirmation stages a change
 * session passes (null when not set).
 */
public class KeyStyle {
    private Integer ConfirmCount;

    public Integer getConfirmCount() {
        return ConfirmCount;
    }
}
