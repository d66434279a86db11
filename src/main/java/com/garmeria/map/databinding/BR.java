package com.garmeria.map.databinding;

/**
 * Bindable property ids of this module, as the data binding compiler would generate them. The
 * values are the ones DataBinderMapperImpl.InnerBrLookup lists.
 */
public class BR {
    public static final int _all = 0;
    public static final int zoom2 = 1;
    public static final int zone = 2;
    public static final int latitude = 3;
    public static final int x = 4;
    public static final int viewModel = 5;
    public static final int y = 6;
    public static final int zoom = 7;
    public static final int longitude = 8;
}
