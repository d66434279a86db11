/*
 * Concrete binding for the change-password dialog. It collects the layout's views into an array
 * and casts them into the base class fields. It also tracks a dirty flag. The layout binds no
 * variables and observes no fields, so setting a variable, handling a field change and executing
 * bindings do nothing beyond handling that flag.
 */
package com.garmeria.esup.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.design.widget.TextInputLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.garmeria.esup.R;

public class ChangePasswordDialogBindingImpl extends ChangePasswordDialogBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Each number is a slot in the bindings array that the private constructor reads. Slot 0
        // is the root ConstraintLayout, so the array needs 11 slots.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.textInputLayout, 1);
        sViewsWithIds.put(R.id.edt_old_pass, 2);
        sViewsWithIds.put(R.id.textInputLayout2, 3);
        sViewsWithIds.put(R.id.edt_new_pass, 4);
        sViewsWithIds.put(R.id.textInputLayout3, 5);
        sViewsWithIds.put(R.id.edt_repeat_new_pass, 6);
        sViewsWithIds.put(R.id.pb_change_pass, 7);
        sViewsWithIds.put(R.id.btn_change, 8);
        sViewsWithIds.put(R.id.btn_cancel, 9);
        sViewsWithIds.put(R.id.guideline, 10);
    }
    @NonNull
    private final ConstraintLayout mboundView0;

    /**
     * mapBindings walks the inflated view tree and fills an 11-slot array using the slots in
     * sViewsWithIds.
     */
    public ChangePasswordDialogBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ChangePasswordDialogBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 here means no observable local fields; the casts must match the slot numbers set
        // in the static block.
        super(bindingComponent, root, 0
            , (Button) bindings[9]
            , (Button) bindings[8]
            , (EditText) bindings[4]
            , (EditText) bindings[2]
            , (EditText) bindings[6]
            , (Guideline) bindings[10]
            , (ProgressBar) bindings[7]
            , (TextInputLayout) bindings[1]
            , (TextInputLayout) bindings[3]
            , (TextInputLayout) bindings[5]
            );
        this.mboundView0 = (ConstraintLayout) bindings[0];
        // The root's tag is cleared, then setRootTag records this binding on the root view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Accepts any variableId, stores nothing and returns true.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    /**
     * Starts with every bit set. invalidateAll in the constructor narrows it to 0x1, and it stays
     * non-zero until executeBindings resets it, so hasPendingBindings reports true until then.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
