/*
 * Concrete binding that pulls the root FrameLayout and the included player binding out of the
 * inflated view tree, then keeps a dirty-flag word to decide when a rebind is due. Changes
 * reported by the included binding arrive through onFieldChange and set bit 0x1. invalidateAll
 * sets bit 0x2, and executeBindings clears every bit before rebinding the included layout. The
 * lifecycle owner, invalidation and pending-binding checks are all forwarded to the included
 * binding, so both trees refresh together.
 */
package com.dorlero.android.lib.template.ingang.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorlero.android.lib.template.ingang.BR;

public class ActivityFullscreenPlayerBindingImpl extends ActivityFullscreenPlayerBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // There are two bound slots. Slot 0 is the root FrameLayout and slot 1 is the included
        // content_dorlero_player binding. The include is registered on view 0 and lands in slot 1.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(2);
        sIncludes.setIncludes(0, 
            new String[] {"content_dorlero_player"},
            new int[] {1},
            new int[] {com.dorlero.android.lib.doyacmediaplayer.R.layout.content_dorlero_player});
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    public ActivityFullscreenPlayerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills the slot array before any field is assigned, so the private
        // constructor can pick views out by slot index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ActivityFullscreenPlayerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 gives the single observed slot, id 0, which onFieldChange
        // handles for the included binding.
        super(bindingComponent, root, 1
            , (com.dorlero.android.lib.doyacmediaplayer.databinding.ContentDorleroPlayerBinding) bindings[1]
            );
        // Registers the included binding as a child, so its changes reach onFieldChange and its
        // rebinds run together with this one.
        setContainedBinding(this.contentDorleroPlayer);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        // setRootTag stores this binding on the root, so a later bind on the same view can find
        // it; the FrameLayout's own layout tag is cleared just before.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 lies past the one mapped flag and stands for a full refresh; plain
                // assignment replaces any earlier bits rather than ORing into them.
                mDirtyFlags = 0x2L;
        }
        contentDorleroPlayer.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (contentDorleroPlayer.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        contentDorleroPlayer.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeContentDorleroPlayer((com.dorlero.android.lib.doyacmediaplayer.databinding.ContentDorleroPlayerBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeContentDorleroPlayer(com.dorlero.android.lib.doyacmediaplayer.databinding.ContentDorleroPlayerBinding ContentDorleroPlayer, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                        // Only a whole-object change (BR._all) marks the included binding dirty;
                        // any other field id sets nothing and returns false.
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Flags are cleared under the lock before the work begins, so a change that arrives
            // during the rebind sets a fresh bit and is not lost.
            mDirtyFlags = 0;
        }
        executeBindingsOn(contentDorleroPlayer);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): contentDorleroPlayer
    flag mapping end*/
}
