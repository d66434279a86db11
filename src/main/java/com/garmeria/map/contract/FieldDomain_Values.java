package com.garmeria.map.contract;

/**
 * One coded value of a field domain: the saved key and its display text.
 */
public class FieldDomain_Values {
    private String DomainKey;
    private String DomainValue;

    public String getDomainKey() {
        return DomainKey;
    }

    public String getDomainValue() {
        return DomainValue;
    }
}
