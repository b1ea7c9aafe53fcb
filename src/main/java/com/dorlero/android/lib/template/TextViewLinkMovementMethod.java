/*
 * Reports taps on links in a `TextView` to `onLinkClick` instead of opening them. On finger-up, it
 * maps the touch point to a character offset and passes the URL of the first `URLSpan` there. It
 * consumes every finger-up, link or not. All other events go to `LinkMovementMethod`.
 */
package com.dorlero.android.lib.template;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public abstract class TextViewLinkMovementMethod extends LinkMovementMethod {

    public abstract void onLinkClick(String url);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Touch coordinates are relative to the view, so padding is removed and scroll is
            // added to reach layout coordinates. For example, x 120 with left padding 16 and
            // scrollX 40 gives 144.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-length range returns the spans that cover that one offset.
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            if (link.length != 0) {
                onLinkClick(link[0].getURL());
            }

            // Returning true on every finger-up keeps the base class from also handling the tap.
            return true;
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
