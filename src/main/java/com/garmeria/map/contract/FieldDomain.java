package com.garmeria.map.contract;

import java.util.List;

/**
 * A field domain with its coded values.
 */
public class FieldDomain {
    private List<FieldDomain_Values> Domain_Values;

    public List<FieldDomain_Values> getDomain_Values() {
        return Domain_Values;
    }
}
