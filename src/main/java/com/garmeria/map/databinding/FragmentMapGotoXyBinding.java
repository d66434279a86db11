/*
 * Binding base for the R.layout.fragment_map_goto_xy screen: it holds final references to the
 * close image, five EditText fields, the zoom SeekBar and a bindable GotoXYFragment.ViewModel. The
 * static inflate and bind methods build an instance from that layout. The overloads without a
 * component pass DataBindingUtil.getDefaultComponent() to the deprecated overloads that take one.
 * Subclasses supply setViewModel, and getViewModel reads back whatever that method stored in
 * mViewModel.
 */
package com.garmeria.map.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.garmeria.map.R;
import com.garmeria.map.fragment.GotoXYFragment;

public abstract class FragmentMapGotoXyBinding extends ViewDataBinding {

  @NonNull
  public final ImageView close;

  @NonNull
  public final EditText latitude;

  @NonNull
  public final EditText longitude;

  @NonNull
  public final EditText x;

  @NonNull
  public final EditText y;

  @NonNull
  public final EditText zone;

  @NonNull
  public final SeekBar zoom;

  /**
   * Null until a subclass's setViewModel stores a model here, and getViewModel returns it
   * unchanged.
   */
  @Bindable
  protected GotoXYFragment.ViewModel mViewModel;

  /**
   * _localFieldCount tells the base how many observable slots to track; the views are final, so
   * they stay fixed for the life of the binding.
   */
  protected FragmentMapGotoXyBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView close, EditText latitude, EditText longitude, EditText x, EditText y,
      EditText zone, SeekBar zoom) {
    super(_bindingComponent, _root, _localFieldCount);
    this.close = close;
    this.latitude = latitude;
    this.longitude = longitude;
    this.x = x;
    this.y = y;
    this.zone = zone;
    this.zoom = zoom;
  }

  /**
   * Implementations must assign mViewModel, or getViewModel keeps returning the old value.
   */
  public abstract void setViewModel(@Nullable GotoXYFragment.ViewModel viewModel);

  @Nullable
  public GotoXYFragment.ViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentMapGotoXyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentMapGotoXyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root and attachToRoot are passed through with the meaning they have in
    // LayoutInflater.inflate, so attachToRoot true adds the inflated view to root.
    return ViewDataBinding.<FragmentMapGotoXyBinding>inflateInternal(inflater, R.layout.fragment_map_goto_xy, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentMapGotoXyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentMapGotoXyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null root and attachToRoot false, so the inflated view gets no parent and no parent
    // layout params.
    return ViewDataBinding.<FragmentMapGotoXyBinding>inflateInternal(inflater, R.layout.fragment_map_goto_xy, null, false, component);
  }

  public static FragmentMapGotoXyBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentMapGotoXyBinding bind(@NonNull View view, @Nullable Object component) {
    // The result is cast to this type, so the view must come from R.layout.fragment_map_goto_xy or
    // the cast fails.
    return (FragmentMapGotoXyBinding)bind(component, view, R.layout.fragment_map_goto_xy);
  }
}
