/*
 * Binds the activity_fullscreen_player layout and exposes its included content_dorlero_player
 * layout as a child binding. Each overload without a binding component passes
 * DataBindingUtil.getDefaultComponent() to its deprecated twin. That twin calls
 * ViewDataBinding.inflateInternal or bind with the fixed layout id and casts the result to this
 * abstract type.
 */
package com.dorlero.android.lib.template.ingang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dorlero.android.lib.doyacmediaplayer.databinding.ContentDorleroPlayerBinding;
import com.dorlero.android.lib.template.ingang.R;

/**
 * Binding for the activity_fullscreen_player layout. contentDorleroPlayer is the binding of the
 * included content_dorlero_player layout.
 */
public abstract class ActivityFullscreenPlayerBinding extends ViewDataBinding {
  public final ContentDorleroPlayerBinding contentDorleroPlayer;

  /**
   * _localFieldCount is handed to the base class and sizes its table of observed fields; the
   * included binding is set once here and never reassigned.
   */
  protected ActivityFullscreenPlayerBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ContentDorleroPlayerBinding contentDorleroPlayer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.contentDorleroPlayer = contentDorleroPlayer;
  }

  @NonNull
  public static ActivityFullscreenPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(LayoutInflater, int, ViewGroup, boolean, DataBindingComponent)
   */
  @NonNull
  @Deprecated
  public static ActivityFullscreenPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityFullscreenPlayerBinding>inflateInternal(inflater, R.layout.activity_fullscreen_player, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityFullscreenPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(LayoutInflater, int, DataBindingComponent)
   */
  @NonNull
  @Deprecated
  public static ActivityFullscreenPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent the view is inflated detached: root is null and attachToRoot is false.
    return ViewDataBinding.<ActivityFullscreenPlayerBinding>inflateInternal(inflater, R.layout.activity_fullscreen_player, null, false, component);
  }

  public static ActivityFullscreenPlayerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(View, DataBindingComponent)
   */
  @Deprecated
  public static ActivityFullscreenPlayerBinding bind(@NonNull View view, @Nullable Object component) {
    // Finds or creates the binding for a view already inflated from activity_fullscreen_player and
    // casts it to this type.
    return (ActivityFullscreenPlayerBinding)bind(component, view, R.layout.activity_fullscreen_player);
  }
}
