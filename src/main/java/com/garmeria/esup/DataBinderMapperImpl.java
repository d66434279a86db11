/*
 * Resolves data-binding layouts to binding classes in two steps. The resource id is first mapped
 * to a small internal number through INTERNAL_LAYOUT_ID_LOOKUP; the view's tag is then checked
 * against the expected layout tag before the binding is built. getLayoutId goes the other way,
 * from a tag to a resource id, and convertBrIdToString gives the name of a binding id.
 */
package com.garmeria.esup;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.garmeria.esup.databinding.ChangePasswordDialogBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps this module's data-binding layouts (change_password_dialog) to their binding classes. Any
 * other layout returns null here and is left to the mappers from collectDependencies.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Must be above 0, because SparseIntArray.get returns 0 for a layout that is not in the table.
     */
    private static final int LAYOUT_CHANGEPASSWORDDIALOG = 1;

    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(com.garmeria.esup.R.layout.change_password_dialog, LAYOUT_CHANGEPASSWORDDIALOG);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // 0 means the layout does not belong to this module.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            // The tag names the layout the view was inflated from and is needed to pick the
            // binding.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case LAYOUT_CHANGEPASSWORDDIALOG: {
                    // Only the one tag also listed in InnerLayoutIdLookup is accepted; any other
                    // tag throws rather than building the wrong binding.
                    if ("layout/change_password_dialog_0".equals(tag)) {
                        return new ChangePasswordDialogBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for change_password_dialog is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Returns null for every layout id, so only single-root bindings come from this mapper.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        // An unknown tag maps to 0, the same value used for a null tag.
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Only id 0, "_all", is known; any other id gives null.
        return InnerBrLookup.sKeys.get(localId);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // Adds the data-binding library's own mapper so lookups that this class does not handle
        // can be resolved there.
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<String>(1);

        static {
            sKeys.put(0, "_all");
        }
    }

    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

        static {
            sKeys.put("layout/change_password_dialog_0", com.garmeria.esup.R.layout.change_password_dialog);
        }
    }
}
