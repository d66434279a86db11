/*
 * Abstract data-binding class for the change-password dialog layout. It holds typed references to
 * the layout's three text fields, two buttons, progress bar, guideline and three input wrappers.
 * Its static factories either inflate the layout or bind a view that was already inflated from it.
 * The overloads without a component pass DataBindingUtil's default component to the overloads that
 * take one, and those hand the layout id to ViewDataBinding. The concrete subclass finds the views
 * and supplies them through the protected constructor.
 */
package com.garmeria.esup.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.Guideline;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.garmeria.esup.R;

public abstract class ChangePasswordDialogBinding extends ViewDataBinding {
    @NonNull
    public final Button btnCancel;
    @NonNull
    public final Button btnChange;
    @NonNull
    public final EditText edtNewPass;
    @NonNull
    public final EditText edtOldPass;
    @NonNull
    public final EditText edtRepeatNewPass;
    @NonNull
    public final Guideline guideline;
    @NonNull
    public final ProgressBar pbChangePass;
    @NonNull
    public final TextInputLayout textInputLayout;
    @NonNull
    public final TextInputLayout textInputLayout2;
    @NonNull
    public final TextInputLayout textInputLayout3;

    /**
     * The subclass has already found and cast every view. _localFieldCount goes straight to
     * ViewDataBinding, and ChangePasswordDialogBindingImpl passes 0 for it.
     */
    protected ChangePasswordDialogBinding(Object _bindingComponent, View _root, int _localFieldCount, Button btnCancel, Button btnChange, EditText edtNewPass, EditText edtOldPass, EditText edtRepeatNewPass, Guideline guideline, ProgressBar pbChangePass, TextInputLayout textInputLayout, TextInputLayout textInputLayout2, TextInputLayout textInputLayout3) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnCancel = btnCancel;
        this.btnChange = btnChange;
        this.edtNewPass = edtNewPass;
        this.edtOldPass = edtOldPass;
        this.edtRepeatNewPass = edtRepeatNewPass;
        this.guideline = guideline;
        this.pbChangePass = pbChangePass;
        this.textInputLayout = textInputLayout;
        this.textInputLayout2 = textInputLayout2;
        this.textInputLayout3 = textInputLayout3;
    }

    @NonNull
    public static ChangePasswordDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ChangePasswordDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ChangePasswordDialogBinding>inflateInternal(inflater, R.layout.change_password_dialog, root, attachToRoot, component);
    }

    @NonNull
    public static ChangePasswordDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ChangePasswordDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ViewDataBinding.<ChangePasswordDialogBinding>inflateInternal(inflater, R.layout.change_password_dialog, null, false, component);
    }

    /**
     * Only works for a view inflated from change_password_dialog; the cast in the overload below
     * relies on that.
     */
    public static ChangePasswordDialogBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ChangePasswordDialogBinding bind(@NonNull View view, @Nullable Object component) {
        return (ChangePasswordDialogBinding)bind(component, view, R.layout.change_password_dialog);
    }
}
