/*
 * A removable tag chip. This LinearLayout inflates a text view and a remove icon, reads its
 * starting text and removable flag from XML attributes, and detaches itself from its parent when
 * the icon is tapped, then notifies any listener set through setOnRemoveButtonClickListener.
 * initView must run before the attributes are applied, because setTypeArray writes into the views
 * that initView looks up.
 */
package com.dorlero.android.lib.template.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlero.android.lib.template.R;

public class TagView extends LinearLayout {

    private TextView text;
    private ImageView removeButton;
    private OnClickListener mRemoveButtonClickListener;

    public TextView getText() {
        return text;
    }

    public ImageView getRemoveButton() {
        return removeButton;
    }

    /**
     * This constructor reads no attributes, so the remove icon keeps the layout's own visibility
     * until setRemovable is called.
     */
    public TagView(Context context) {
        super(context);
        initView();
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        getAttrs(attrs);
    }

    public TagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
        getAttrs(attrs, defStyle);
    }

    /**
     * defStyleRes goes only to the superclass; the attribute lookup here uses defStyleAttr with a
     * default style resource of 0.
     */
    public TagView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
        getAttrs(attrs, defStyleAttr);
    }

    public void setRemovable(boolean onOff) {
        toggleRemoveButton(onOff);
    }

    public void setOnTextClickListener(OnClickListener listener) {
        text.setOnClickListener(listener);
    }

    public void setOnRemoveButtonClickListener(OnClickListener listener) {
        mRemoveButtonClickListener = listener;
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 뷰 객체를 생성하고 존재하는 XML 레이아웃과 연결한다.
        View v = inflater.inflate(R.layout.v_tag_view, this, false);

        addView(v);

        text = v.findViewById(R.id.tv_text);
        removeButton = v.findViewById(R.id.iv_remove_button);
        // The tag must sit inside a ViewGroup when tapped, because getParent is cast and used
        // without a check. The tag is removed first, so the listener runs after it is gone and
        // receives the remove icon, not the TagView.
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(TagView.this);
                if (mRemoveButtonClickListener != null) {
                    mRemoveButtonClickListener.onClick(v);
                }
            }
        });
    }

    private void getAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TagView);
        setTypeArray(typedArray);
    }

    private void getAttrs(AttributeSet attrs, int defStyle) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TagView, defStyle, 0);
        setTypeArray(typedArray);
    }

    private void setTypeArray(TypedArray typedArray) {
        String text = typedArray.getString(R.styleable.TagView_tv_text);

        // When the text attribute is absent, the layout's own text stays.
        if(text != null) {
            this.text.setText(text);
        }

        // removable defaults to false, so a tag declared in XML hides its remove icon unless the
        // attribute says otherwise. GONE also gives up the icon's space.
        boolean removable = typedArray.getBoolean(R.styleable.TagView_tv_removable, false);

        toggleRemoveButton(removable);

        typedArray.recycle();
    }

    private void toggleRemoveButton(boolean onOff) {
        removeButton.setVisibility((onOff) ? VISIBLE : GONE);
    }

}
