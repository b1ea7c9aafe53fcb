/*
 * Robolectric tests of two widgets: a TagView built from attributes with removable set, whose
 * remove button takes it out of its parent before its listener runs, and a SimpleCardViewItem
 * whose relative image path must reach the backend held by the AppHost rule.
 */
package com.dorlero.android.lib.template.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.dorlero.android.dorlero.art.AppHost;
import com.dorlero.android.lib.template.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

/** J33 widgets: a tag chip's remove button, a card's image path on the site. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    @Rule public AppHost host = new AppHost();
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void aRemovableTagTakesItselfOutOfItsParent() {
        TagView tag = new TagView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tv_text, "수학").addAttribute(R.attr.tv_removable, "true").build());
        LinearLayout parent = new LinearLayout(activity);
        parent.addView(tag);
        AtomicBoolean told = new AtomicBoolean();
        // The flag records whether the tag was already gone when the listener ran, so the last
        // assertion checks that removal comes before the callback.
        tag.setOnRemoveButtonClickListener(v -> told.set(parent.getChildCount() == 0));

        assertEquals("수학", tag.getText().getText().toString());
        assertEquals(View.VISIBLE, tag.getRemoveButton().getVisibility());
        tag.getRemoveButton().performClick();
        assertEquals(0, parent.getChildCount());
        assertTrue(told.get());
    }

    @Test
    public void aCardImagePathIsLoadedFromTheSite() throws Exception {
        SimpleCardViewItem card = new SimpleCardViewItem(activity);
        activity.setContentView(card);
        card.setImage("/img/course-1.png");
        // The request can arrive later, so this polls up to 100 rounds of 50 ms (about 5 s),
        // idling the main looper each round so posted work runs, and stops once the path has been
        // called.
        for (int i = 0; i < 100 && host.backend.callsTo("/img/course-1.png").isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, host.backend.callsTo("/img/course-1.png").size());
    }
}
