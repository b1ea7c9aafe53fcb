/*
 * Gives typed access to every view with an id in the content_dorlero_player layout, including the
 * player surface, the subtitle overlay, the seek bar and the top, center and bottom control
 * groups. The static inflate overloads build the view tree and its binding in one step through
 * ViewDataBinding.inflateInternal. The bind overloads attach a binding to a tree that already
 * exists. Both paths end in the concrete subclass, which finds each view by id and hands the views
 * to the protected constructor in a fixed positional order. Overloads without a component argument
 * pass DataBindingUtil.getDefaultComponent() and forward to the deprecated variants that take one.
 */
package com.dorlero.android.lib.doyacmediaplayer.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.balysv.materialripple.MaterialRippleLayout;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.dorlero.android.lib.doyacmediaplayer.R;
import com.google.android.exoplayer2.ui.SubtitleView;

/**
 * Holds one final reference per view with an id in R.layout.content_dorlero_player, plus the root.
 * Every field is set once in the constructor and never reassigned, so a re-inflated layout needs a
 * new binding instance.
 */
public abstract class ContentDorleroPlayerBinding extends ViewDataBinding {
  /**
   * Holds the layout root itself. The subclass passes binding slot 0, which data binding reserves
   * for the root view, so this is the same object as getRoot(), typed as ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout constraintLayoutPlayerWrapper;

  @NonNull
  public final LinearLayout dmpBottomBookmarkMenu;

  @NonNull
  public final ImageView dmpBottomBtnBookmarkMenu;

  @NonNull
  public final ImageView dmpBottomBtnChangeLayout;

  @NonNull
  public final ImageView dmpBottomBtnFullscreen;

  @NonNull
  public final ImageView dmpBottomBtnLock;

  @NonNull
  public final TextView dmpBottomBtnQualityMenu;

  @NonNull
  public final LinearLayout dmpBottomBtnRepeat;

  @NonNull
  public final TextView dmpBottomBtnRepeatEnd;

  @NonNull
  public final TextView dmpBottomBtnRepeatStart;

  @NonNull
  public final TextView dmpBottomBtnSpeedMenu;

  @NonNull
  public final BootstrapButton dmpBottomBtnSubtitleToggle;

  @NonNull
  public final LinearLayout dmpBottomBtnSubtitleToggleWrapper;

  @NonNull
  public final ConstraintLayout dmpBottomController;

  @NonNull
  public final LinearLayout dmpBottomQualityMenu;

  /**
   * The only SeekBar in the layout; the subclass fills it from slot 47 of its id table.
   */
  @NonNull
  public final SeekBar dmpBottomSeekbar;

  @NonNull
  public final LinearLayout dmpBottomSpeedMenu;

  @NonNull
  public final LinearLayout dmpBtnUnlock;

  /**
   * Field names follow the ids, so the dmp_bttom spelling comes from
   * R.id.dmp_bttom_repeat_end_indicator. Renaming the id in the layout renames this field and
   * breaks every caller that uses it.
   */
  @NonNull
  public final TextView dmpBttomRepeatEndIndicator;

  @NonNull
  public final TextView dmpBttomRepeatStartIndicator;

  @NonNull
  public final ImageView dmpCenterBrightnessIcon;

  @NonNull
  public final TextView dmpCenterBrightnessPanel;

  @NonNull
  public final TextView dmpCenterBrightnessText;

  @NonNull
  public final LinearLayout dmpCenterBrightnessWrapper;

  @NonNull
  public final ImageView dmpCenterBtnForward;

  @NonNull
  public final ImageView dmpCenterBtnPause;

  @NonNull
  public final ImageView dmpCenterBtnPlay;

  @NonNull
  public final ImageView dmpCenterBtnRewind;

  @NonNull
  public final LinearLayout dmpCenterPlayPauseWrapper;

  @NonNull
  public final ImageView dmpCenterVolumeIcon;

  @NonNull
  public final TextView dmpCenterVolumePanel;

  @NonNull
  public final TextView dmpCenterVolumeText;

  @NonNull
  public final LinearLayout dmpCenterVolumeWrapper;

  @NonNull
  public final ConstraintLayout dmpController;

  @NonNull
  public final ImageView dmpTopBtnBack;

  @NonNull
  public final MaterialRippleLayout dmpTopBtnBackMrl;

  @NonNull
  public final ImageView dmpTopBtnHelp;

  @NonNull
  public final ImageView dmpTopBtnList;

  @NonNull
  public final TextView dmpTopBtnNext;

  @NonNull
  public final BootstrapButton dmpTopPlayType;

  @NonNull
  public final LinearLayout dmpTopPlayTypeStatusWrapper;

  @NonNull
  public final TextView dmpTopTitle;

  /**
   * The six ImageButton fields come from slots 54 to 59 of the subclass's id table. They are
   * separate from the dmp-named ImageView controls.
   */
  @NonNull
  public final ImageButton imageButtonForward;

  @NonNull
  public final ImageButton imageButtonFullscreen;

  @NonNull
  public final ImageButton imageButtonFullscreenExit;

  @NonNull
  public final ImageButton imageButtonPause;

  @NonNull
  public final ImageButton imageButtonPlay;

  @NonNull
  public final ImageButton imageButtonRewind;

  @NonNull
  public final ImageView ivPlayerPoster;

  @NonNull
  public final LinearLayout layoutHeader;

  @NonNull
  public final LinearLayout linearLayoutSeekBarWrapper;

  @NonNull
  public final LinearLayout llPosterPlayButtonWrapper;

  @NonNull
  public final LinearLayout loading;

  @NonNull
  public final LinearLayout quickForward;

  @NonNull
  public final ImageView quickForwardIcon;

  @NonNull
  public final LinearLayout quickRewind;

  @NonNull
  public final ImageView quickRewindIcon;

  /**
   * Typed with ExoPlayer's UI SubtitleView, so the layout and this class need that library on the
   * classpath.
   */
  @NonNull
  public final SubtitleView subtitleView;

  @NonNull
  public final TextView textViewCurrentPosition;

  @NonNull
  public final TextView textViewDuration;

  @NonNull
  public final TextView textViewUserId;

  /**
   * Filled from slot 1, the first entry after the root in the subclass's id table, and passed as
   * the last constructor argument.
   */
  @NonNull
  public final TextureView textureViewPlayer;

  /**
   * Takes each view by position, so the subclass must pass them in exactly this order. Many
   * neighbouring parameters share a type; dmpBottomBtnChangeLayout, dmpBottomBtnFullscreen and
   * dmpBottomBtnLock are all ImageView. A swapped argument still compiles but wires a field to the
   * wrong view. _localFieldCount is the number of observable fields the binding tracks, and the
   * subclass passes 0.
   */
  protected ContentDorleroPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout constraintLayoutPlayerWrapper, LinearLayout dmpBottomBookmarkMenu,
      ImageView dmpBottomBtnBookmarkMenu, ImageView dmpBottomBtnChangeLayout,
      ImageView dmpBottomBtnFullscreen, ImageView dmpBottomBtnLock, TextView dmpBottomBtnQualityMenu,
      LinearLayout dmpBottomBtnRepeat, TextView dmpBottomBtnRepeatEnd,
      TextView dmpBottomBtnRepeatStart, TextView dmpBottomBtnSpeedMenu,
      BootstrapButton dmpBottomBtnSubtitleToggle, LinearLayout dmpBottomBtnSubtitleToggleWrapper,
      ConstraintLayout dmpBottomController, LinearLayout dmpBottomQualityMenu,
      SeekBar dmpBottomSeekbar, LinearLayout dmpBottomSpeedMenu, LinearLayout dmpBtnUnlock,
      TextView dmpBttomRepeatEndIndicator, TextView dmpBttomRepeatStartIndicator,
      ImageView dmpCenterBrightnessIcon, TextView dmpCenterBrightnessPanel,
      TextView dmpCenterBrightnessText, LinearLayout dmpCenterBrightnessWrapper,
      ImageView dmpCenterBtnForward, ImageView dmpCenterBtnPause, ImageView dmpCenterBtnPlay,
      ImageView dmpCenterBtnRewind, LinearLayout dmpCenterPlayPauseWrapper,
      ImageView dmpCenterVolumeIcon, TextView dmpCenterVolumePanel, TextView dmpCenterVolumeText,
      LinearLayout dmpCenterVolumeWrapper, ConstraintLayout dmpController, ImageView dmpTopBtnBack,
      MaterialRippleLayout dmpTopBtnBackMrl, ImageView dmpTopBtnHelp, ImageView dmpTopBtnList,
      TextView dmpTopBtnNext, BootstrapButton dmpTopPlayType,
      LinearLayout dmpTopPlayTypeStatusWrapper, TextView dmpTopTitle,
      ImageButton imageButtonForward, ImageButton imageButtonFullscreen,
      ImageButton imageButtonFullscreenExit, ImageButton imageButtonPause,
      ImageButton imageButtonPlay, ImageButton imageButtonRewind, ImageView ivPlayerPoster,
      LinearLayout layoutHeader, LinearLayout linearLayoutSeekBarWrapper,
      LinearLayout llPosterPlayButtonWrapper, LinearLayout loading, LinearLayout quickForward,
      ImageView quickForwardIcon, LinearLayout quickRewind, ImageView quickRewindIcon,
      SubtitleView subtitleView, TextView textViewCurrentPosition, TextView textViewDuration,
      TextView textViewUserId, TextureView textureViewPlayer) {
    // ViewDataBinding records the component, the root and the observable-field count. Nothing
    // below reads them, so the assignments that follow only copy references.
    super(_bindingComponent, _root, _localFieldCount);
    // These are plain copies with no null checks. The @NonNull on each field depends on the
    // subclass finding every id in the inflated tree.
    this.constraintLayoutPlayerWrapper = constraintLayoutPlayerWrapper;
    this.dmpBottomBookmarkMenu = dmpBottomBookmarkMenu;
    this.dmpBottomBtnBookmarkMenu = dmpBottomBtnBookmarkMenu;
    this.dmpBottomBtnChangeLayout = dmpBottomBtnChangeLayout;
    this.dmpBottomBtnFullscreen = dmpBottomBtnFullscreen;
    this.dmpBottomBtnLock = dmpBottomBtnLock;
    this.dmpBottomBtnQualityMenu = dmpBottomBtnQualityMenu;
    this.dmpBottomBtnRepeat = dmpBottomBtnRepeat;
    this.dmpBottomBtnRepeatEnd = dmpBottomBtnRepeatEnd;
    this.dmpBottomBtnRepeatStart = dmpBottomBtnRepeatStart;
    this.dmpBottomBtnSpeedMenu = dmpBottomBtnSpeedMenu;
    this.dmpBottomBtnSubtitleToggle = dmpBottomBtnSubtitleToggle;
    this.dmpBottomBtnSubtitleToggleWrapper = dmpBottomBtnSubtitleToggleWrapper;
    this.dmpBottomController = dmpBottomController;
    this.dmpBottomQualityMenu = dmpBottomQualityMenu;
    this.dmpBottomSeekbar = dmpBottomSeekbar;
    this.dmpBottomSpeedMenu = dmpBottomSpeedMenu;
    this.dmpBtnUnlock = dmpBtnUnlock;
    this.dmpBttomRepeatEndIndicator = dmpBttomRepeatEndIndicator;
    this.dmpBttomRepeatStartIndicator = dmpBttomRepeatStartIndicator;
    this.dmpCenterBrightnessIcon = dmpCenterBrightnessIcon;
    this.dmpCenterBrightnessPanel = dmpCenterBrightnessPanel;
    this.dmpCenterBrightnessText = dmpCenterBrightnessText;
    this.dmpCenterBrightnessWrapper = dmpCenterBrightnessWrapper;
    this.dmpCenterBtnForward = dmpCenterBtnForward;
    this.dmpCenterBtnPause = dmpCenterBtnPause;
    this.dmpCenterBtnPlay = dmpCenterBtnPlay;
    this.dmpCenterBtnRewind = dmpCenterBtnRewind;
    this.dmpCenterPlayPauseWrapper = dmpCenterPlayPauseWrapper;
    this.dmpCenterVolumeIcon = dmpCenterVolumeIcon;
    this.dmpCenterVolumePanel = dmpCenterVolumePanel;
    this.dmpCenterVolumeText = dmpCenterVolumeText;
    this.dmpCenterVolumeWrapper = dmpCenterVolumeWrapper;
    this.dmpController = dmpController;
    this.dmpTopBtnBack = dmpTopBtnBack;
    this.dmpTopBtnBackMrl = dmpTopBtnBackMrl;
    this.dmpTopBtnHelp = dmpTopBtnHelp;
    this.dmpTopBtnList = dmpTopBtnList;
    this.dmpTopBtnNext = dmpTopBtnNext;
    this.dmpTopPlayType = dmpTopPlayType;
    this.dmpTopPlayTypeStatusWrapper = dmpTopPlayTypeStatusWrapper;
    this.dmpTopTitle = dmpTopTitle;
    this.imageButtonForward = imageButtonForward;
    this.imageButtonFullscreen = imageButtonFullscreen;
    this.imageButtonFullscreenExit = imageButtonFullscreenExit;
    this.imageButtonPause = imageButtonPause;
    this.imageButtonPlay = imageButtonPlay;
    this.imageButtonRewind = imageButtonRewind;
    this.ivPlayerPoster = ivPlayerPoster;
    this.layoutHeader = layoutHeader;
    this.linearLayoutSeekBarWrapper = linearLayoutSeekBarWrapper;
    this.llPosterPlayButtonWrapper = llPosterPlayButtonWrapper;
    this.loading = loading;
    this.quickForward = quickForward;
    this.quickForwardIcon = quickForwardIcon;
    this.quickRewind = quickRewind;
    this.quickRewindIcon = quickRewindIcon;
    this.subtitleView = subtitleView;
    this.textViewCurrentPosition = textViewCurrentPosition;
    this.textViewDuration = textViewDuration;
    this.textViewUserId = textViewUserId;
    this.textureViewPlayer = textureViewPlayer;
  }

  /**
   * Uses the process-wide default component from DataBindingUtil, which may be null, and forwards
   * to the four-argument variant.
   */
  @NonNull
  public static ContentDorleroPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContentDorleroPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.content_dorlero_player with root as the parent. When
    // attachToRoot is true the new tree is added to root; otherwise root only supplies layout
    // params. The returned binding is the one created for that tree.
    return ViewDataBinding.<ContentDorleroPlayerBinding>inflateInternal(inflater, R.layout.content_dorlero_player, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the root's layout_width and layout_height have no parent to turn
   * them into LayoutParams. The caller adds the returned root to a container.
   */
  @NonNull
  public static ContentDorleroPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ContentDorleroPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ContentDorleroPlayerBinding>inflateInternal(inflater, R.layout.content_dorlero_player, null, false, component);
  }

  /**
   * Wraps a view that is already inflated instead of creating one. The view must be the root of a
   * content_dorlero_player layout, because its children are found through that layout's ids.
   */
  public static ContentDorleroPlayerBinding bind(@NonNull View view) {
    // Passes the default component to the two-argument variant.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ContentDorleroPlayerBinding bind(@NonNull View view, @Nullable Object component) {
    // ViewDataBinding.bind looks up the binding for this layout id through DataBindingUtil and
    // returns the base type, hence the cast.
    return (ContentDorleroPlayerBinding)bind(component, view, R.layout.content_dorlero_player);
  }
}
