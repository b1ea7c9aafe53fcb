package com.dorlero.android.dorlero.art;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.dorlero.android.lib.template.view.SimpleCardViewItem;
import com.dorlero.android.lib.template.view.TagView;

/**
 * The template's two controls on a bare screen, which nothing in the app shows yet: a removable tag and a card
 * whose image is a path on the site. Opened by the start command as {@code -Dstart=widgets}.
 */
public class WidgetsExample extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        TagView tag = new TagView(this);
        tag.getText().setText("수학");
        tag.setRemovable(true);
        screen.addView(tag);
        SimpleCardViewItem card = new SimpleCardViewItem(this);
        card.setTitle("입시 설명회");
        screen.addView(card);
        setContentView(screen);
        card.setImage("/files/course/rc1/cover.png");
    }
}
