/*
 * A CardView that inflates a layout holding one image and one title and exposes them as image and
 * title properties. setImage loads through Glide and turns a server-relative path into a full
 * address using the domain string resource.
 */
package com.dorlero.android.lib.template.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.dorlero.android.lib.template.R;

public class SimpleCardViewItem extends CardView {

    private TextView tvMain;
    private ImageView ivMain;

    public SimpleCardViewItem(@NonNull Context context) {
        super(context);
        initView();
    }

    public SimpleCardViewItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SimpleCardViewItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with attachToRoot false and then calling addView gives the layout root params
        // generated for this card while adding it as the card's child.
        View view = inflater.inflate(R.layout.v_simple_card_view_item, this, false);

        addView(view);

        ivMain = view.findViewById(R.id.iv_main);
        tvMain = view.findViewById(R.id.tv_main);
    }

    public Drawable getImage() {
        return ivMain.getDrawable();
    }

    public void setImage(String image) {
        // image must not be null. A value such as /img/a.png, which starts with a slash and not
        // with http, gets the domain prepended. Any other value goes to Glide unchanged.
        if (!image.startsWith("http") && image.startsWith("/")) {
            image = ivMain.getContext().getString(R.string.domain) + image;
        }

        Glide.with(this)
                .load(image)
                .into(ivMain);
    }

    public CharSequence getTitle() {
        return tvMain.getText();
    }

    public void setTitle(CharSequence title) {
        tvMain.setText(title);
    }

}
