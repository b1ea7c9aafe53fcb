/*
 * Fills every view slot of the content_dorlero_player binding and tracks whether a rebind is
 * pending. A static table maps each view id to a slot number. The public constructor has
 * mapBindings walk the root's tree into a 62-entry array, and the private constructor casts each
 * slot to its field type and passes it up in the base class's parameter order. The layout declares
 * no variables and no observable fields, so the dirty flag only records that a pass is pending,
 * and executeBindings just clears it.
 */
package com.dorlero.android.lib.doyacmediaplayer.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorlero.android.lib.doyacmediaplayer.R;

public class ContentDorleroPlayerBindingImpl extends ContentDorleroPlayerBinding {

    /**
     * Null because the layout includes no other layouts, so mapBindings has no nested bindings to
     * create.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps R.id values to slot numbers in the bindings array. The root is not listed because
     * mapBindings puts it in slot 0.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots run from 1 through 61 with no gaps or repeats; with root slot 0 that makes 62, the
        // size passed to mapBindings. Adding an id needs a new slot number, a larger count and a
        // matching cast in the constructor.
        sViewsWithIds = new android.util.SparseIntArray();
        // For example, the view with id texture_view_player lands in bindings[1], which the
        // constructor casts to TextureView and passes as textureViewPlayer, its last argument.
        sViewsWithIds.put(R.id.texture_view_player, 1);
        sViewsWithIds.put(R.id.quick_rewind, 2);
        sViewsWithIds.put(R.id.quick_rewind_icon, 3);
        sViewsWithIds.put(R.id.quick_forward, 4);
        sViewsWithIds.put(R.id.quick_forward_icon, 5);
        sViewsWithIds.put(R.id.iv_player_poster, 6);
        sViewsWithIds.put(R.id.loading, 7);
        sViewsWithIds.put(R.id.dmp_btn_unlock, 8);
        sViewsWithIds.put(R.id.dmp_controller, 9);
        sViewsWithIds.put(R.id.ll_poster_play_button_wrapper, 10);
        sViewsWithIds.put(R.id.dmp_center_brightness_panel, 11);
        sViewsWithIds.put(R.id.dmp_center_play_pause_wrapper, 12);
        sViewsWithIds.put(R.id.dmp_center_btn_rewind, 13);
        sViewsWithIds.put(R.id.dmp_center_btn_pause, 14);
        sViewsWithIds.put(R.id.dmp_center_btn_play, 15);
        sViewsWithIds.put(R.id.dmp_center_btn_forward, 16);
        sViewsWithIds.put(R.id.dmp_center_brightness_wrapper, 17);
        sViewsWithIds.put(R.id.dmp_center_brightness_icon, 18);
        sViewsWithIds.put(R.id.dmp_center_brightness_text, 19);
        sViewsWithIds.put(R.id.dmp_center_volume_wrapper, 20);
        sViewsWithIds.put(R.id.dmp_center_volume_icon, 21);
        sViewsWithIds.put(R.id.dmp_center_volume_text, 22);
        sViewsWithIds.put(R.id.dmp_center_volume_panel, 23);
        sViewsWithIds.put(R.id.layoutHeader, 24);
        sViewsWithIds.put(R.id.dmp_top_btn_back_mrl, 25);
        sViewsWithIds.put(R.id.dmp_top_btn_back, 26);
        sViewsWithIds.put(R.id.dmp_top_play_type_status_wrapper, 27);
        sViewsWithIds.put(R.id.dmp_top_play_type, 28);
        sViewsWithIds.put(R.id.dmp_top_title, 29);
        sViewsWithIds.put(R.id.dmp_top_btn_next, 30);
        sViewsWithIds.put(R.id.dmp_top_btn_list, 31);
        sViewsWithIds.put(R.id.dmp_top_btn_help, 32);
        sViewsWithIds.put(R.id.dmp_bottom_controller, 33);
        sViewsWithIds.put(R.id.dmp_bottom_btn_subtitle_toggle_wrapper, 34);
        sViewsWithIds.put(R.id.dmp_bottom_btn_subtitle_toggle, 35);
        sViewsWithIds.put(R.id.dmp_bottom_speed_menu, 36);
        sViewsWithIds.put(R.id.dmp_bottom_quality_menu, 37);
        sViewsWithIds.put(R.id.dmp_bottom_bookmark_menu, 38);
        sViewsWithIds.put(R.id.dmp_bottom_btn_bookmark_menu, 39);
        sViewsWithIds.put(R.id.dmp_bottom_btn_repeat, 40);
        sViewsWithIds.put(R.id.dmp_bottom_btn_repeat_start, 41);
        sViewsWithIds.put(R.id.dmp_bottom_btn_repeat_end, 42);
        sViewsWithIds.put(R.id.dmp_bottom_btn_quality_menu, 43);
        sViewsWithIds.put(R.id.dmp_bottom_btn_speed_menu, 44);
        sViewsWithIds.put(R.id.linear_layout_seek_bar_wrapper, 45);
        sViewsWithIds.put(R.id.text_view_current_position, 46);
        sViewsWithIds.put(R.id.dmp_bottom_seekbar, 47);
        sViewsWithIds.put(R.id.dmp_bttom_repeat_start_indicator, 48);
        sViewsWithIds.put(R.id.dmp_bttom_repeat_end_indicator, 49);
        sViewsWithIds.put(R.id.text_view_duration, 50);
        sViewsWithIds.put(R.id.dmp_bottom_btn_change_layout, 51);
        sViewsWithIds.put(R.id.dmp_bottom_btn_fullscreen, 52);
        sViewsWithIds.put(R.id.dmp_bottom_btn_lock, 53);
        sViewsWithIds.put(R.id.image_button_rewind, 54);
        sViewsWithIds.put(R.id.image_button_play, 55);
        sViewsWithIds.put(R.id.image_button_pause, 56);
        sViewsWithIds.put(R.id.image_button_forward, 57);
        sViewsWithIds.put(R.id.image_button_fullscreen, 58);
        sViewsWithIds.put(R.id.image_button_fullscreen_exit, 59);
        sViewsWithIds.put(R.id.text_view_user_id, 60);
        sViewsWithIds.put(R.id.subtitle_view, 61);
    }

    public ContentDorleroPlayerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 62 has to cover slot 61, the highest number in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 62, sIncludes, sViewsWithIds));
    }
    /**
     * Receives the filled array. Java only allows code before a super call inside the this(...)
     * argument list, so the public constructor computes the array there and hands it on.
     */
    private ContentDorleroPlayerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 0 observable fields, then one cast per slot in the base constructor's order. For
        // example, bindings[38] goes to the second parameter, dmpBottomBookmarkMenu, because the
        // table gave dmp_bottom_bookmark_menu slot 38. A slot that mapBindings left empty arrives
        // as null.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.LinearLayout) bindings[38]
            , (android.widget.ImageView) bindings[39]
            , (android.widget.ImageView) bindings[51]
            , (android.widget.ImageView) bindings[52]
            , (android.widget.ImageView) bindings[53]
            , (android.widget.TextView) bindings[43]
            , (android.widget.LinearLayout) bindings[40]
            , (android.widget.TextView) bindings[42]
            , (android.widget.TextView) bindings[41]
            , (android.widget.TextView) bindings[44]
            , (com.beardedhen.androidbootstrap.BootstrapButton) bindings[35]
            , (android.widget.LinearLayout) bindings[34]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[33]
            , (android.widget.LinearLayout) bindings[37]
            , (android.widget.SeekBar) bindings[47]
            , (android.widget.LinearLayout) bindings[36]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.TextView) bindings[49]
            , (android.widget.TextView) bindings[48]
            , (android.widget.ImageView) bindings[18]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[19]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.ImageView) bindings[16]
            , (android.widget.ImageView) bindings[14]
            , (android.widget.ImageView) bindings[15]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.ImageView) bindings[21]
            , (android.widget.TextView) bindings[23]
            , (android.widget.TextView) bindings[22]
            , (android.widget.LinearLayout) bindings[20]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[9]
            , (android.widget.ImageView) bindings[26]
            , (com.balysv.materialripple.MaterialRippleLayout) bindings[25]
            , (android.widget.ImageView) bindings[32]
            , (android.widget.ImageView) bindings[31]
            , (android.widget.TextView) bindings[30]
            , (com.beardedhen.androidbootstrap.BootstrapButton) bindings[28]
            , (android.widget.LinearLayout) bindings[27]
            , (android.widget.TextView) bindings[29]
            , (android.widget.ImageButton) bindings[57]
            , (android.widget.ImageButton) bindings[58]
            , (android.widget.ImageButton) bindings[59]
            , (android.widget.ImageButton) bindings[56]
            , (android.widget.ImageButton) bindings[55]
            , (android.widget.ImageButton) bindings[54]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.LinearLayout) bindings[24]
            , (android.widget.LinearLayout) bindings[45]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (com.google.android.exoplayer2.ui.SubtitleView) bindings[61]
            , (android.widget.TextView) bindings[46]
            , (android.widget.TextView) bindings[50]
            , (android.widget.TextView) bindings[60]
            , (android.view.TextureView) bindings[1]
            );
        // Clears the tag that marks the root for mapBindings, so the root's ordinary view tag is
        // free for other code.
        this.constraintLayoutPlayerWrapper.setTag(null);
        // Stores this binding on the root under the data binding tag key, which is how
        // DataBindingUtil.getBinding finds it later.
        setRootTag(root);
        // Marks the binding dirty and schedules the first pass. This replaces the all-ones
        // starting value of mDirtyFlags with 1.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // mDirtyFlags is read and written only under this object's lock, here and in
        // hasPendingBindings and executeBindings. A request made on one thread and a pass run on
        // another therefore see the same value.
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        // requestRebind schedules executePendingBindings for later instead of running the bindings
        // now.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero value counts as pending until executeBindings sets 0: either the
            // all-ones start value or the 1 set by invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Ignores the value and reports true for every id; there is no variable to store.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With zero observable fields, no change notification can mark the binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        // Only resets the flag to 0. There are no expressions to evaluate, so a pass never updates
        // any view.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
