/*
 * Keeps the views of the go-to screen and a GotoXYFragment.ViewModel in two-way sync, recording
 * pending work as bits in mDirtyFlags. setViewModel sets 0x1, each observed model property sets
 * its own bit through onFieldChange, and invalidateAll sets 0x100; requestRebind later runs
 * executeBindings. That pass snapshots and clears the flags, calls only the getters whose masks
 * match, then pushes the values into the views. The reverse path uses InverseBindingListener
 * fields, attached as text watchers and a seek bar listener only on a 0x100 pass; they read the
 * view and call the model setter. Clicks on close go through one reused OnClickListenerImpl that
 * calls viewModel.onClose.
 */
package com.garmeria.map.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.SeekBarBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;

public class FragmentMapGotoXyBindingImpl extends FragmentMapGotoXyBinding  {

    /**
     * Both statics are null, so mapBindings gets no included layouts and no extra id lookups.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    /**
     * Shows the viewModel.zoom string; unlike the other views it has no public field.
     */
    @NonNull
    private final android.widget.TextView mboundView8;
    // listener for viewModel::onClose, created lazily
    private OnClickListenerImpl mViewModelOnCloseAndroidViewViewOnClickListener;
    /**
     * Fires when the latitude text changes and copies the text into the model; if no model is set,
     * the edit is not stored anywhere.
     */
    private InverseBindingListener latitudeandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.latitude
            //         is viewModel.setLatitude((java.lang.String) callbackArg_0)
            // localize variables for thread safety
            // viewModel
            com.garmeria.map.fragment.GotoXYFragment.ViewModel viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // callbackArg_0
            java.lang.String callbackArg_0 = TextViewBindingAdapter.getTextString(latitude);

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModel.setLatitude(((java.lang.String) (callbackArg_0)));
            }
        }
    };
    /**
     * Same pattern for the longitude editor, calling setLongitude.
     */
    private InverseBindingListener longitudeandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.longitude
            //         is viewModel.setLongitude((java.lang.String) callbackArg_0)
            // localize variables for thread safety
            // viewModel
            com.garmeria.map.fragment.GotoXYFragment.ViewModel viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // callbackArg_0
            java.lang.String callbackArg_0 = TextViewBindingAdapter.getTextString(longitude);

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModel.setLongitude(((java.lang.String) (callbackArg_0)));
            }
        }
    };
    /**
     * Same pattern for the x editor, calling setX.
     */
    private InverseBindingListener xandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.x
            //         is viewModel.setX((java.lang.String) callbackArg_0)
            // localize variables for thread safety
            // viewModel
            com.garmeria.map.fragment.GotoXYFragment.ViewModel viewModel = mViewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // callbackArg_0
            java.lang.String callbackArg_0 = TextViewBindingAdapter.getTextString(x);

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModel.setX(((java.lang.String) (callbackArg_0)));
            }
        }
    };
    /**
     * Same pattern for the y editor, calling setY; the differing local order has no effect, since
     * both reads happen before the null check.
     */
    private InverseBindingListener yandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.y
            //         is viewModel.setY((java.lang.String) callbackArg_0)
            // localize variables for thread safety
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // callbackArg_0
            java.lang.String callbackArg_0 = TextViewBindingAdapter.getTextString(y);
            // viewModel
            com.garmeria.map.fragment.GotoXYFragment.ViewModel viewModel = mViewModel;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModel.setY(((java.lang.String) (callbackArg_0)));
            }
        }
    };
    /**
     * Same pattern for the zone editor, calling setZone.
     */
    private InverseBindingListener zoneandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.zone
            //         is viewModel.setZone((java.lang.String) callbackArg_0)
            // localize variables for thread safety
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            com.garmeria.map.fragment.GotoXYFragment.ViewModel viewModel = mViewModel;
            // callbackArg_0
            java.lang.String callbackArg_0 = TextViewBindingAdapter.getTextString(zone);

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModel.setZone(((java.lang.String) (callbackArg_0)));
            }
        }
    };
    /**
     * SeekBar progress writes to the int property zoom2, not to zoom; the zoom string only feeds
     * the mboundView8 text.
     */
    private InverseBindingListener zoomandroidProgressAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.zoom2
            //         is viewModel.setZoom2((int) callbackArg_0)
            // localize variables for thread safety
            // viewModel
            com.garmeria.map.fragment.GotoXYFragment.ViewModel viewModel = mViewModel;
            // callbackArg_0
            int callbackArg_0 = zoom.getProgress();
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;

            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModel.setZoom2(((int) (callbackArg_0)));
            }
        }
    };

    public FragmentMapGotoXyBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings collects the 9 tagged views into array slots 0 to 8.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private FragmentMapGotoXyBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field, slot 0, holds the view model; slots map as 1 close, 3 latitude, 2
        // longitude, 5 x, 6 y, 4 zone, 7 zoom.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[1]
            , (android.widget.EditText) bindings[3]
            , (android.widget.EditText) bindings[2]
            , (android.widget.EditText) bindings[5]
            , (android.widget.EditText) bindings[6]
            , (android.widget.EditText) bindings[4]
            , (android.widget.SeekBar) bindings[7]
            );
        // The views have been located, so their tags are cleared.
        this.close.setTag(null);
        this.latitude.setTag(null);
        this.longitude.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView8 = (android.widget.TextView) bindings[8];
        this.mboundView8.setTag(null);
        this.x.setTag(null);
        this.y.setTag(null);
        this.zone.setTag(null);
        this.zoom.setTag(null);
        // Associates the root view with this binding so bind can find it later.
        setRootTag(root);
        // Forces a first full pass, which is also the pass that attaches the inverse listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, but 0x100 alone matches every mask in executeBindings,
                // so every view, listener and watcher is refreshed.
                mDirtyFlags = 0x100L;
        }
        // Schedules executeBindings instead of running it inline.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit set means some view still lacks a value the model has.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // BR.viewModel is the only variable accepted; any other id returns false so the caller
        // knows nothing was set.
        if (BR.viewModel == variableId) {
            setViewModel((com.garmeria.map.fragment.GotoXYFragment.ViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.garmeria.map.fragment.GotoXYFragment.ViewModel ViewModel) {
        // Moves the observer in slot 0 from the old model to this one, so its property
        // notifications arrive at onFieldChange with localFieldId 0.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 is in every read mask, so a new model refreshes all values and the click
            // listener, though not the watchers.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only registered field, so other ids report no change.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.garmeria.map.fragment.GotoXYFragment.ViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModel(com.garmeria.map.fragment.GotoXYFragment.ViewModel ViewModel, int fieldId) {
        // BR._all means the whole object changed, which is treated like setting a new model.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.longitude) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.latitude) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.zone) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.x) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == BR.y) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.zoom2) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.zoom) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        // Unknown property ids return false and cause no rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock, so changes that arrive during the pass set fresh
            // bits for the next pass instead of being wiped out.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // With a null model these defaults stay, so the fields are set to null text and the
        // progress to 0.
        java.lang.String viewModelZoom = null;
        java.lang.String viewModelLongitude = null;
        int viewModelZoom2 = 0;
        java.lang.String viewModelX = null;
        java.lang.String viewModelY = null;
        android.view.View.OnClickListener viewModelOnCloseAndroidViewViewOnClickListener = null;
        java.lang.String viewModelZone = null;
        java.lang.String viewModelLatitude = null;
        com.garmeria.map.fragment.GotoXYFragment.ViewModel viewModel = mViewModel;

        // 0x181 is 0x100 plus 0x80 (zoom) plus 0x1 (model); the other masks follow the same
        // pattern with their own property bit.
        if ((dirtyFlags & 0x181L) != 0) {
                // read viewModel.zoom
                viewModelZoom = ((viewModel != null) ? viewModel.getZoom() : null);
        }
        if ((dirtyFlags & 0x141L) != 0) {
                // read viewModel.zoom2
                viewModelZoom2 = ((viewModel != null) ? viewModel.getZoom2() : 0);
        }
        if ((dirtyFlags & 0x109L) != 0) {
                // read viewModel.zone
                viewModelZone = ((viewModel != null) ? viewModel.getZone() : null);
        }
        // A null model yields a null listener, which removes the click handler; otherwise the
        // shared OnClickListenerImpl is pointed at the current model.
        if ((dirtyFlags & 0x101L) != 0) {
                // read viewModel::onClose
                viewModelOnCloseAndroidViewViewOnClickListener = (((viewModel == null)) ? (null) : ((((OnClickListenerImpl) ((mViewModelOnCloseAndroidViewViewOnClickListener == null) ? (mViewModelOnCloseAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mViewModelOnCloseAndroidViewViewOnClickListener)).setValue(viewModel))));
        }
        if ((dirtyFlags & 0x105L) != 0) {
                // read viewModel.latitude
                viewModelLatitude = ((viewModel != null) ? viewModel.getLatitude() : null);
        }
        if ((dirtyFlags & 0x121L) != 0) {
                // read viewModel.y
                viewModelY = ((viewModel != null) ? viewModel.getY() : null);
        }
        if ((dirtyFlags & 0x103L) != 0) {
                // read viewModel.longitude
                viewModelLongitude = ((viewModel != null) ? viewModel.getLongitude() : null);
        }
        if ((dirtyFlags & 0x111L) != 0) {
                // read viewModel.x
                viewModelX = ((viewModel != null) ? viewModel.getX() : null);
        }
        if ((dirtyFlags & 0x101L) != 0) {
            this.close.setOnClickListener(viewModelOnCloseAndroidViewViewOnClickListener);
        }
        if ((dirtyFlags & 0x105L) != 0) {
            TextViewBindingAdapter.setText(this.latitude, viewModelLatitude);
        }
        // Runs only on a 0x100 pass, so ordinary property changes never re-register the watchers.
        if ((dirtyFlags & 0x100L) != 0) {
            TextViewBindingAdapter.setTextWatcher(this.latitude, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, latitudeandroidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.longitude, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, longitudeandroidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.x, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, xandroidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.y, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, yandroidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.zone, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, zoneandroidTextAttrChanged);
            SeekBarBindingAdapter.setOnSeekBarChangeListener(this.zoom, (SeekBarBindingAdapter.OnStartTrackingTouch) null, (SeekBarBindingAdapter.OnStopTrackingTouch) null, (SeekBarBindingAdapter.OnProgressChanged) null, zoomandroidProgressAttrChanged);
        }
        // Each view is written only when its mask matched above, so its local holds the value read
        // earlier in this pass.
        if ((dirtyFlags & 0x103L) != 0) {
            TextViewBindingAdapter.setText(this.longitude, viewModelLongitude);
        }
        if ((dirtyFlags & 0x181L) != 0) {
            TextViewBindingAdapter.setText(this.mboundView8, viewModelZoom);
        }
        if ((dirtyFlags & 0x111L) != 0) {
            TextViewBindingAdapter.setText(this.x, viewModelX);
        }
        if ((dirtyFlags & 0x121L) != 0) {
            TextViewBindingAdapter.setText(this.y, viewModelY);
        }
        if ((dirtyFlags & 0x109L) != 0) {
            TextViewBindingAdapter.setText(this.zone, viewModelZone);
        }
        if ((dirtyFlags & 0x141L) != 0) {
            // Progress comes from the int zoom2.
            SeekBarBindingAdapter.setProgress(this.zoom, viewModelZoom2);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private com.garmeria.map.fragment.GotoXYFragment.ViewModel value;
        public OnClickListenerImpl setValue(com.garmeria.map.fragment.GotoXYFragment.ViewModel value) {
            this.value = value;
            // Returns null for a null model, so the caller ends up with no listener rather than
            // one holding null.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Passes the clicked view through to onClose.
            this.value.onClose(arg0); 
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
