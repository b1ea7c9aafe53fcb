/*
 * A FragmentPagerAdapter base class that reacts each time the pager sets its primary page. It
 * enables nested scrolling on the NestedScrollView tagged with mNestedScrollViewTag in that page's
 * fragment and disables it in the other fragments of the same FragmentManager. As a result, only
 * the shown page's scroll view takes part in nested scrolling.
 */
package com.dorlero.libdoyacutils;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public abstract class BottomSheetFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * 각 Fragment 에서 NestedScrollView 를 찾을 때 쓰는 태그
     */
    protected String mNestedScrollViewTag;

    /**
     * This constructor leaves the tag null, so findViewWithTag finds nothing; a subclass must set
     * mNestedScrollViewTag for any toggling to happen.
     */
    protected BottomSheetFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public BottomSheetFragmentPagerAdapter(FragmentManager fm, String nestedScrollViewTag) {
        super(fm);
        mNestedScrollViewTag = nestedScrollViewTag;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);

        Fragment currentFragment = (Fragment) object;
        String tag = currentFragment.getTag();

        View currentFragmentView = currentFragment.getView();

        if (currentFragmentView != null) {
            View nestedScrollView = currentFragmentView.findViewWithTag(mNestedScrollViewTag);
            if (nestedScrollView != null && nestedScrollView instanceof NestedScrollView) {
                ((NestedScrollView) nestedScrollView).setNestedScrollingEnabled(true);
            }
        }

        // Each fragment whose tag differs from the primary one's has its tagged scroll view turned
        // off. Fragments whose view is not created yet are skipped and keep their current setting.
        for (Fragment fragment : currentFragment.getFragmentManager().getFragments()) {
            if (fragment.getTag() != tag) {
                View view = fragment.getView();
                if (view != null) {
                    View nestedScrollView = view.findViewWithTag(mNestedScrollViewTag);
                    if (nestedScrollView != null && nestedScrollView instanceof NestedScrollView) {
                        ((NestedScrollView) nestedScrollView).setNestedScrollingEnabled(false);
                    }
                }
            }
        }

        container.requestLayout();
    }
}
