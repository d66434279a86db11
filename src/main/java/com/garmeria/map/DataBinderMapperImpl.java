/*
 * Resolves data binding objects for this module: a layout resource id plus the root view's tag
 * select a binding class, and fragment_map_goto_xy is the only layout it knows. It also maps tags
 * back to layout ids and binding property ids to names. It lists the base adapters mapper as a
 * dependency.
 */
package com.garmeria.map;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.garmeria.map.databinding.FragmentMapGotoXyBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Local ids start at 1 because SparseIntArray.get returns 0 for an absent key, and the > 0
     * checks below treat 0 as an unknown layout.
     */
    private static final int LAYOUT_FRAGMENTMAPGOTOXY = 1;

    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);


    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.garmeria.map.R.layout.fragment_map_goto_xy, LAYOUT_FRAGMENTMAPGOTOXY);
    }



    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // For example, R.layout.fragment_map_goto_xy maps to 1, while any other id maps to 0 and
        // falls through to return null.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  LAYOUT_FRAGMENTMAPGOTOXY: {
                    // The tag must match exactly; a known layout with any other tag is an error,
                    // not a null result.
                    if ("layout/fragment_map_goto_xy_0".equals(tag)) {
                        return new FragmentMapGotoXyBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_map_goto_xy is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            // Only the first view's tag is checked. No layout here has a case for several root
            // views, so a known layout still yields null after this check.
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        // An unknown tag gives 0, the same not-found value used by the layout lookup.
        return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Returns null for an id with no entry; only ids 0 to 8 are defined.
        String tmpVal = InnerBrLookup.sKeys.get(localId);
        return tmpVal;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // Lists the base adapters mapper so it is consulted alongside this one.
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<String>(10);

        static {
            sKeys.put(0, "_all");
            sKeys.put(1, "zoom2");
            sKeys.put(2, "zone");
            sKeys.put(3, "latitude");
            sKeys.put(4, "x");
            sKeys.put(5, "viewModel");
            sKeys.put(6, "y");
            sKeys.put(7, "zoom");
            sKeys.put(8, "longitude");
        }
    }

    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

        static {
            sKeys.put("layout/fragment_map_goto_xy_0", com.garmeria.map.R.layout.fragment_map_goto_xy);
        }
    }
}
